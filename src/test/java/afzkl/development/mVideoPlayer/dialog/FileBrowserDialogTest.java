/*
 * Opens FileBrowserDialog on a temporary folder inside a bare Robolectric activity and records
 * what its listener reports. In mode 1 with a .zip filter, the list is expected to show the parent
 * entry first, then folders, then matching files regardless of case. Clicking a file should report
 * it and dismiss the dialog.
 */
package afzkl.development.mVideoPlayer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Listener calls in order. onNothingSelected records null so it can be told apart from a
	 * picked file.
	 */
	private final List<File> picked = new ArrayList<File>();

	private FileBrowserDialog open(String[] extensions, int mode, File start) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileBrowserDialog dialog = new FileBrowserDialog(activity, extensions, mode, start.getPath());
		dialog.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {
			@Override
			public void onFileSelected(File f) {
				picked.add(f);
			}

			@Override
			public void onNothingSelected() {
				picked.add(null);
			}
		});
		dialog.show();
		return dialog;
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((File) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void fileModeListsFoldersAndMatchingFilesOnlyAndPicksAFile() throws Exception {
		File dir = tmp.newFolder("backups");
		new File(dir, "sub").mkdir();
		File zip = new File(dir, "library.zip");
		zip.createNewFile();
		new File(dir, "OLD.ZIP").createNewFile();
		new File(dir, "notes.txt").createNewFile();

		FileBrowserDialog dialog = open(new String[] { ".zip" }, 1, dir);
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// Row 0 is the parent of backups, the temporary root. notes.txt is left out, and OLD.ZIP
		// matches despite its uppercase extension.
		assertEquals(List.of(tmp.getRoot().getName(), "sub", "library.zip", "OLD.ZIP"), rows(list));

		// Position 2 is library.zip, after the parent row and sub.
		list.performItemClick(null, 2, 0);
		assertEquals(List.of(zip), picked);
		assertFalse(dialog.isShowing());
	}
}
