/*
 * Stores the constructor's first argument in name and its second, a URL, in label; the no-argument
 * constructor leaves them null.
 */
import javax.swing.JDialog;

/**
 * Dialog holding a stream's label and URL.
 */
public final class StreamDialog extends JDialog {
    String name;
    private String label;
    private String note;

    public StreamDialog(String streamLabel, String streamUrl) {
        
        this.name = streamLabel;
		this.label = streamUrl;
    }

    public StreamDialog() {
    }
}
