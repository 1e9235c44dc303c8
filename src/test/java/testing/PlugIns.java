package testing;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;

/**
 * Runs a plug-in the way a macro in ImageJ runs it: its dialogs take their answers from the macro
 * options, and the images it shows are kept in batch mode, where WindowManager finds them.
 */
public class PlugIns {

	public static ImagePlus run(ImagePlus imp, String className, String options) {
		Interpreter.batchMode = true;
		// ImageJ hands macro options only to threads that its macro runner names this way
		Thread.currentThread().setName("Run$_test");
		for (int id : idList())
			WindowManager.getImage(id).close();
		Macro.setOptions(options);
		IJ.runPlugIn(imp, className, "");
		Macro.setOptions(null);
		return WindowManager.getCurrentImage();
	}

	private static int[] idList() {
		int[] ids = WindowManager.getIDList();
		return ids == null ? new int[0] : ids;
	}
}
