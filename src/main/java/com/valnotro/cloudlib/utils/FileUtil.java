/*
 * Provides file helpers. The simple ones build a File from a directory and a name, then create a
 * directory, open a RandomAccessFile, check existence or delete. The sharing helpers turn a file
 * into a FileProvider content URI under the authority "<package>.fileprovider" and pick a MIME
 * type from the file extension. The last two helpers go the other way: they resolve a content URI
 * back to a filesystem path. One does this through the MediaStore DATA column. The other looks up
 * the matching FileProvider and reflectively calls its path mapping.
 */
package com.valnotro.cloudlib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class FileUtil {

	/**
	 * 创建目录
	 */
	public static void createDirDirectory(String dirPath){
		File dirFile = new File(dirPath);
		if(!dirFile.exists()){
			// The boolean returned by mkdirs is ignored, so a failed creation is not reported to
			// the caller.
			dirFile.mkdirs();
		}
	}
	
	
	/**
	 * 创建RAF文件
	 */
	public static RandomAccessFile createRAFile(String path,String name){


		try {
			File file = createFile(path,name);

			// Mode "rwd" opens the file for reading and writing, creating it if it is absent. Each
			// content write goes synchronously to storage. A missing parent directory raises
			// FileNotFoundException, which makes this method return null.
			return new RandomAccessFile(file, "rwd");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * 创建文件
	 */
	public static File createFile(String path,String name){


		// Only builds the path object; nothing is created on disk.
		return new File(path, name);
	}
	
	
	/**
	 * 查看文件是否存在
	 */
	public static boolean fileExists(String path,String name){


		File file = new File(path, name);

		return file.exists();
	}
	
	
	/**
	 * 删除文件
	 */
	public static boolean delete(String path,String name){
		File file = new File(path, name);
		return file.delete();
	}



	/**
	 * 打开文件内部分享选择界面
	 *
	 * @param path     文件路径
	 * @param fileName 文件名称
	 */
	public static void shareFileIntent(Context context,String path, String fileName) {
		// The authority has to equal the one declared for the app's FileProvider, or getUriForFile
		// throws IllegalArgumentException.
		String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
		File file = new File(path, fileName);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The extension is taken after the last dot, so "report.v2.docx" gives "docx". A name with
		// no dot yields the whole name, which lands in the default branch.
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
		switch (extension) {
			case "doc":
				shareIntent.setType("application/msword");
				break;
			case "docx":
				shareIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				break;
			case "pdf":
				shareIntent.setType("application/pdf");
				break;
			case "ppt":
				shareIntent.setType("application/vnd.ms-powerpoint");
				break;
			case "pptx":
				shareIntent.setType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
				break;
			case "xls":
				shareIntent.setType("application/vnd.ms-excel");
				break;
			case "xlsx":
				shareIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				break;
			case "zip":
				shareIntent.setType("application/zip");
				break;
			case "txt":
				shareIntent.setType("text/plain");
				break;
			default:
				// Unlisted extensions are still shared, labelled application/pdf.
				shareIntent.setType("application/pdf");
		}
		Uri uri = FileProvider.getUriForFile(context, authority, file);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		context.startActivity(Intent.createChooser(shareIntent, ""));
	}

	/**
	 * 获取打开文件内部分享选择界面意图
	 *
	 * @param dirPath  文件路径
	 * @param fileName 文件名称
	 */
	public static Intent getOpenFileIntent(Context context, String dirPath, String fileName) {
		String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
		File file = new File(dirPath, fileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets the caller start this intent from a non-activity context. The read grant
		// lets the viewer app open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri fileUri = FileProvider.getUriForFile(context, authority, file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
		switch (extension) {
			case "doc":
				intent.setDataAndType(fileUri, "application/msword");
				break;
			case "docx":
				intent.setDataAndType(fileUri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				break;
			case "pdf":
				intent.setDataAndType(fileUri, "application/pdf");
				break;
			case "ppt":
				intent.setDataAndType(fileUri, "application/vnd.ms-powerpoint");
				break;
			case "pptx":
				intent.setDataAndType(fileUri, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
				break;
			case "xls":
				intent.setDataAndType(fileUri, "application/vnd.ms-excel");
				break;
			case "xlsx":
				intent.setDataAndType(fileUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				break;
			case "zip":
				intent.setDataAndType(fileUri, "application/zip");
				break;
			case "txt":
				intent.setDataAndType(fileUri, "text/plain");
				break;
			default:
				// Unlike shareFileIntent, an unlisted extension returns null, so callers must
				// check for null before starting the intent.
				return null;
		}
		return intent;
	}

	/**
	 * 旧方式获取文件路径
	 */
	public static String getFilePathFromContentUri(Uri uri, ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};

		// Asks only for the DATA column. The result falls back to "" in three cases: a null
		// cursor, an empty result, or a missing column.
		Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(filePathColumn[0]);
				filePath = index > -1 ? cursor.getString(index) : "";
			}else{
				filePath = "";
			}
			// The cursor is closed whenever the query returned one.
			cursor.close();
		}else{
			filePath = "";
		}
		return filePath;
	}

	/**
	 * <uri-path path="my_images/xxx/yyyy/zzz" name="xxx.jpg"/> 应该得到path=my_images/xxx/yyyy/zzz/xxx.jpg
	 * 所以通过反射获取FileProvider的内部类PathStrategy,然后调用getFileForUri拿到path=my_images/xxx/yyyy/zzz
	 */
	public static String getFPUriToPath(Context context, Uri uri) {
		try {
			// Lists installed packages with their providers to find the provider that owns the
			// URI's authority. A null authority makes equals throw, and the outer catch turns that
			// into null.
			List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
			if (packageInfos != null) {
				final String authority = uri.getAuthority();
				final String fileProvider = FileProvider.class.getName();
				for (PackageInfo packageInfo : packageInfos) {
					ProviderInfo[] providers = packageInfo.providers;
					if (providers != null) {
						for (ProviderInfo provider : providers) {
							if (authority.equals(provider.authority)) {
								// The name must equal the FileProvider class name itself, so a
								// provider declared as a subclass is skipped.
								if (provider.name.equalsIgnoreCase(fileProvider)) {
									try {
										// Calls the private static getPathStrategy and then
										// PathStrategy.getFileForUri by reflection. If these
										// members are absent, the caught exceptions lead to a null
										// result.
										Method method = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
										method.setAccessible(true);
										Object pathStrategy = method.invoke(null, context, authority);
										if (pathStrategy != null) {
											String pathStrategyClass = FileProvider.class.getName() + "$PathStrategy";
											Method getFileForUri = Class.forName(pathStrategyClass).getDeclaredMethod("getFileForUri", Uri.class);
											getFileForUri.setAccessible(true);
											Object file = getFileForUri.invoke(pathStrategy, uri);
											if (file instanceof File) {
												return ((File) file).getAbsolutePath();
											}
										}
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
								}
								// Leaves this package's provider list after the first authority
								// match, whether or not a path was found. The scan then continues
								// with the next package.
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
