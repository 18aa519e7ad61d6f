// Stand-in for the SFTP component's AboutPropertyEditor: the About text.
package torrinor;

public final class AboutPropertyEditor {
	private AboutPropertyEditor() {
	}

	public static String getAboutText() {
		return "SFTP component stand-in (SSH work by JSch)";
	}
}
