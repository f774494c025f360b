/*
 * Binds one File per row, reusing the row view the list passes back and filling its icon and name
 * views.
 */
package jp.dalnodor.mikumikuphoto.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.dalnodor.mikumikuphoto.R;

/**
 * FileChooserの一覧。フォルダにはアイコンを付け、名前はconverterで変換して表示する。
 */
public class FileListAdapter extends ArrayAdapter<File> {

	private FileChooser.FileNameConverter converter;

	public FileListAdapter(Context context, int textViewResourceId, List<File> objects,
			FileChooser.FileNameConverter converter) {
		super(context, textViewResourceId, objects);
		this.converter = converter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated without attaching, since the list adds the returned row itself.
			view = LayoutInflater.from(getContext()).inflate(R.layout.file_list_row, parent, false);
		}
		File file = getItem(position);
		ImageView icon = (ImageView) view.findViewById(R.id.fileRowIcon);
		// Resource 0 clears the icon. This matters because a recycled row may still show a
		// directory icon.
		icon.setImageResource(file.isDirectory() ? R.drawable.directory : 0);
		TextView name = (TextView) view.findViewById(R.id.fileRowName);
		// converter must not be null; there is no fallback naming.
		name.setText(converter.convert(file));
		return view;
	}
}
