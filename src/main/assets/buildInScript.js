// Core script of the JS bridge: makes sure the page can read what the app sets on window.jscallback.
window.jscallback = window.jscallback || {};
