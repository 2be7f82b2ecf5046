package mc.ambientocclusion.xrayinstaller;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * A modal dialog that waits over the window while a worker runs.
 */
public class ProgressDialog extends JDialog
{
    public ProgressDialog(Frame owner)
    {
        super(owner, "Please wait...", true);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        add(progressBar);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }
}
