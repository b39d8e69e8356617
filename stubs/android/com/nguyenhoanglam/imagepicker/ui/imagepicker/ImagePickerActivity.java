// Stand-in for ImagePicker (not served by Maven Central): only the members this app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the image files in a directory and its subdirectories (EXTRA_DIRECTORY, default: the
 * device's external storage, as a gallery would; hidden directories are skipped), newest first.
 * In single mode a tap returns that image; in multiple mode (EXTRA_MULTIPLE_MODE) the ticked
 * images are returned with OK. The result is RESULT_OK with an ArrayList of Image under
 * EXTRA_IMAGES ("ImagePickerImages"), or RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity implements ImagePickerHost {

    public static final String EXTRA_IMAGES = "ImagePickerImages";
    public static final String EXTRA_DIRECTORY = "ImagePickerDirectory";
    public static final String EXTRA_MULTIPLE_MODE = "ImagePickerMultipleMode";

    private final List<Image> images = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String directory = getIntent().getStringExtra(EXTRA_DIRECTORY);
        boolean multipleMode = getIntent().getBooleanExtra(EXTRA_MULTIPLE_MODE, false);

        List<File> files = new ArrayList<>();
        // The public ImagePicker library reads images from the MediaStore; this stub instead walks
        // the directory tree itself, so it finds only files it can list with listFiles, skips
        // directories whose names start with a dot and judges a file an image by its extension
        // alone.
        collectImages(directory != null ? new File(directory)
                : Environment.getExternalStorageDirectory(), files);
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File file : files) {
            images.add(new Image(images.size(), file.getName(), file.getAbsolutePath()));
            names.add(file.getName());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, multipleMode
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1,
                android.R.id.text1, names));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(this);
        empty.setText("No images");
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setEmptyView(empty);

        if (multipleMode) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(v -> returnChecked());
            root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ArrayList<Image> picked = new ArrayList<>();
                picked.add(images.get(position));
                returnImages(picked);
            });
        }

        setContentView(root);
    }

    private void returnChecked() {
        ArrayList<Image> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < images.size(); i++) {
            if (checked != null && checked.get(i)) {
                picked.add(images.get(i));
            }
        }
        returnImages(picked);
    }

    /** Nothing picked counts as cancelled. */
    private void returnImages(ArrayList<Image> picked) {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(EXTRA_IMAGES, picked);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private static void collectImages(File directory, List<File> out) {
        File[] children = directory != null ? directory.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                collectImages(child, out);
            } else if (child.isFile() && isImage(child.getName())) {
                out.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".bmp") || lower.endsWith(".webp");
    }
}
