/*
 * Shows a dialog that browses folders under a root directory and hands the file the user picks to
 * a listener. show records the root and starting folder, builds the list and up button, and opens
 * the dialog. Clicks on folders or the up button move currentDir, rebuild paths and refresh the
 * adapter, while a click on a file closes the dialog and calls the listener. The listing holds
 * only files passing the extension filter and folders with such a file somewhere beneath them,
 * files first and each group sorted by name.
 */
package jp.dalnodor.mikumikuphoto.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.util.MikuPhotoFilenameFilter;

import mmd.util.StringUtil;

public class FileChooser {
	
	private AlertDialog dialog;
	private FileListAdapter adapter;
	private ListView listView;
	private Button upButton;
	/**
	 * Folder being listed; the up button is hidden only while this equals rootDir.
	 */
	protected File currentDir;
	protected File rootDir;
	private FilenameFilter filter;
	/**
	 * Entries shown in the list, looked up by row position in onListItemClick.
	 */
	private List<File> paths;
	private OnFileSelectedListener onFileSelectedListener;
	
	public void show(
			Context context, int titleStringId, File rootDirectory, File currentDirectory,
					OnFileSelectedListener onFileSelectedListener,
					Map<String, ResourceManager.NameDescriptor> convertNameMap, String... acceptExtensions) {
		
		rootDir = rootDirectory;
		// A null or nonexistent starting folder falls back to the root.
		if(currentDirectory != null && currentDirectory.exists()) {
			currentDir = currentDirectory;
		} else {
			currentDir = rootDirectory;
		}
		this.filter = new MikuPhotoFilenameFilter(acceptExtensions);
		this.onFileSelectedListener = onFileSelectedListener;
		
		LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.file_list, null);
		layout.setBackgroundColor(Color.WHITE);
		
		// paths must be filled before the adapter is built from it.
		reloadNamePath(currentDir);
		adapter = new FileListAdapter(context, android.R.layout.simple_spinner_item, paths, new DefaultNameConverter(convertNameMap));

		listView = (ListView)layout.findViewById(R.id.listFile);
		listView.setAdapter(adapter);  
		listView.setSelector(android.R.drawable.list_selector_background);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(parent, view, position, id);
		    }
		});
		
		upButton = (Button)layout.findViewById(R.id.buttonUp);
		upButton.setText(R.string.label_move_up_folder);
		// Hidden at first; adjustUpButtonVisibility below shows it if the start folder is not the
		// root.
		upButton.setVisibility(View.GONE);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpButtonClick();
			}
		});
		adjustUpButtonVisibility();
		
		dialog = new AlertDialog.Builder(context)
		.setTitle(context.getString(titleStringId))
		.setView(layout)
		.create();

		dialog.show();
	}
	
	protected void onUpButtonClick() {
		// Reachable only while the button shows, that is while currentDir differs from rootDir, so
		// walking up stops at the root.
		currentDir = currentDir.getParentFile();
		onChangeCurrentDir();
	}

	protected void onChangeCurrentDir() {
		reloadNamePath(currentDir);
		reloadAdapter();
		adjustUpButtonVisibility();
		// Posted so the scroll to the top runs after the list has taken the new adapter contents.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}

	protected void adjustUpButtonVisibility() {
		upButton.setVisibility(rootDir.equals(currentDir) ? View.GONE : View.VISIBLE);
	}
	
	public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Negative positions are ignored.
		if(position < 0) {
			return;
		}
		File selected = paths.get(position);
		if(selected == null) {
			return;
		}
		if(selected.isDirectory()) {
			currentDir = selected;
			reloadNamePath(currentDir);
			reloadAdapter();
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(0);
				}
			});
			// A child folder lies below the root, so the button is shown without the root check.
			upButton.setVisibility(View.VISIBLE);
		} else {
			// The dialog is dismissed before the listener runs.
			dialog.dismiss();
			onFileSelectedListener.onFileSelected(selected);
		}
	}

	private void reloadNamePath(File parent) {
		// TreeMaps keep each group ordered by name; files go first in paths, then folders. E.g.
		// b.pmd, a.pmd and a folder models holding a match list as a.pmd, b.pmd, models.
		Map<String, File> files = new TreeMap<String, File>();
		Map<String, File> dirs = new TreeMap<String, File>();
		
		File[] list = parent.listFiles();
		
		for(File f : list) {
			String name = f.getName();
			// Folders with no accepted file anywhere below are left out.
			if(f.isDirectory() && acceptRecursive(f)) {
				dirs.put(name, f);
			} else if(filter.accept(parent, name)) {
				files.put(name, f);
			}
		}

		paths = new ArrayList<File>(files.values());
		paths.addAll(dirs.values());
	}
	
	/**
	 * ディレクトリがフィルタに合うファイルを含むか再帰的に調べる。
	 */
	private boolean acceptRecursive(File dir) {
		boolean result = false;
		
		File[] array = dir.listFiles();
		// A folder that cannot be read gives no listing and holds nothing to choose.
		if(array == null) {
			return false;
		}
		// Depth-first search that stops at the first accepted file, so a match near the top ends
		// the walk early.
		for(File f : array) {
			String name = f.getName();
			if(f.isDirectory()) {
				if(acceptRecursive(f)) {
					result = true;
					break;
				}
			} else if(filter.accept(f, name)) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	private void reloadAdapter() {
		// Refills the adapter from the freshly built paths and tells the view to redraw.
		adapter.clear();
		for(File f : paths) {
			adapter.add(f);
		}
		adapter.notifyDataSetChanged();		
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public String getCurrentDirPath() {
		// Null until a folder has been set, e.g. before show.
		if(currentDir == null) {
			return null;
		} else {
			return currentDir.getAbsolutePath();
		}
	}

	public void setCurrentDir(File currentDir) {
		// Null or nonexistent folders are ignored. Needs show to have run first, as
		// onChangeCurrentDir uses the list and button built there.
		if(currentDir != null && currentDir.exists()) {
			this.currentDir = currentDir;
			onChangeCurrentDir();
		}
	}
	
	public void setCurrentDirPath(String directory) {
		// Input that StringUtil.isEmpty reports as empty is ignored, leaving the current folder.
		if(StringUtil.isEmpty(directory)) {
			return;
		}
		
		this.setCurrentDir(new File(directory));
	}


	public interface FileNameConverter {
		String convert(File f);
	}
	
	public static class DefaultNameConverter implements FileNameConverter {
		private Map<String, ResourceManager.NameDescriptor> convertNameMap;
		
		public DefaultNameConverter(Map<String, ResourceManager.NameDescriptor> convertNameMap) {
			this.convertNameMap = convertNameMap;
		}
		
		@Override
		public String convert(File f) {
			String originalName = f.getName();
			
			// A mapped display name wins over the file name, for files and folders alike.
			if(convertNameMap.containsKey(originalName)) {
				return convertNameMap.get(originalName).getName();
			}

			// Folders keep their names; files lose everything from the last dot, so model.v2.pmd
			// shows as model.v2.
			if(f.isDirectory()) {
				return originalName;
				
			} else {
				// 拡張子を除いて返す
				return originalName.substring(0, originalName.lastIndexOf("."));
			}
		}
	}

	/**
	 * Called once per picked file, after the dialog is dismissed.
	 */
	public interface OnFileSelectedListener {
		void onFileSelected(File file);
	}
}
