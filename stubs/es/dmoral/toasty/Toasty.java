// Stand-in for Toasty (es.dmoral.toasty), which the registries here do not serve: the app only
// applies Toasty's default configuration, and the defaults are what this stand-in keeps, so
// apply() has nothing to change.
package es.dmoral.toasty;

public class Toasty {
    public static class Config {
        public static Config getInstance() {
            return new Config();
        }

        public void apply() {
        }
    }
}
