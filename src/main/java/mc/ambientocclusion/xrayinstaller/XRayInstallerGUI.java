/*
 * Builds the installer window where the user picks an entry from the versions folder under
 * XRayInstaller.mcDirectory, names the patched copy and gathers extra mod files, then runs
 * MCPatcher or AutoRepair as a SwingWorker. runWorker starts the worker and shows a
 * ProgressDialog, which SwingWorkerCompletionWaiter hides and disposes once the worker reports
 * DONE. It then calls get, so a failure inside the worker reaches the button handler's catch and
 * XRayInstaller.showException. The add, remove and patch handlers share the list model, and the
 * add handler also keeps the remembered chooser directory.
 */
package mc.ambientocclusion.xrayinstaller;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class XRayInstallerGUI extends JFrame
{
    private JPanel contentPane;
    private JComboBox oldVersion;
    private JTextField newVersion;
    private JList additionalMods;
    private DefaultListModel additionalModsModel;
    /**
     * Starts at the working directory and is replaced after each approved choice, so the next
     * chooser opens where the last one ended.
     */
    private File rememberDirectory = new File(System.getProperty("user.dir"));

    public XRayInstallerGUI()
    {
        setTitle(String.format("[v%s] XRayPatcher", "6"));
        setMinimumSize(new Dimension(300, 350));
        setPreferredSize(getMinimumSize());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        oldVersion = new JComboBox();
        oldVersion.setToolTipText("<html>Note: this has be a version <i>without</i> XRay already installed.</html>");

        // The default name is the XRayTarget system property plus "-XRay"; String.format renders
        // an unset property as "null-XRay".
        newVersion = new JTextField(String.format("%s-XRay", System.getProperty("XRayTarget")));

        additionalModsModel = new DefaultListModel();
        additionalMods = new JList(additionalModsModel);

        final JButton btnAdd = new JButton("ADD");
        final JButton btnRemove = new JButton("REMOVE");
        final JButton btnRepair = new JButton("Auto Repair");
        final JButton btnPatch = new JButton("Patch");
        btnAdd.setFont(new Font(btnAdd.getFont().getName(), Font.PLAIN, btnAdd.getFont().getSize() - 2));
        btnRemove.setFont(btnAdd.getFont());

        // Each add wraps to a new row unless split; the "u" row gaps separate the label groups,
        // and the list row grows to take the spare height.
        contentPane = new JPanel(new MigLayout("fillx, wrap, gapy 2", "[center]",  "[]u[][]u[][]u[]0[grow]0[]0[]"));
        contentPane.add(new JLabel("<html><b><font color=\"red\">Warning: this is for Minecraft version <u>" + System.getProperty("XRayTarget") + "</u><br>Patching a different version will not work!</font></b></html>"));
        contentPane.add(new JLabel("Select Minecraft version to patch:"));
        contentPane.add(oldVersion, "grow");
        contentPane.add(new JLabel("Enter a name for the patched version:"));
        contentPane.add(newVersion, "grow");
        contentPane.add(new JLabel("Select additional mods to install:"));
        contentPane.add(new JScrollPane(additionalMods), "grow");
        // "split 2" puts ADD and REMOVE in one right-aligned cell; the row below splits the same
        // way, with each action button taking half the width.
        contentPane.add(btnAdd, "split 2, align right");
        contentPane.add(btnRemove);
        contentPane.add(btnRepair, "split 2, w 50%");
        contentPane.add(btnPatch, "w 50%");
        setContentPane(contentPane);

        btnAdd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                addAdditionalMod();
            }
        });

        btnRemove.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // With no selection getSelectedValue is null, and no element equals null, so
                // nothing is removed.
                additionalModsModel.removeElement(additionalMods.getSelectedValue());
            }
        });

        btnRepair.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    runWorker(new AutoRepair());
                    // The success message only follows a runWorker that did not throw;
                    // reloadVersions runs in both cases so the combo box matches the versions
                    // folder afterwards.
                    JOptionPane.showMessageDialog(XRayInstaller.GUI, "Force update complete.");
                }
                catch (Exception e)
                {
                    XRayInstaller.showException(e);
                }

                reloadVersions();
            }
        });

        btnPatch.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // The trimmed text is written back so that the field and the name passed to
                // MCPatcher are the same.
                newVersion.setText(newVersion.getText().trim());

                // A click does nothing, with no message, unless the name is non-empty, a source
                // version is selected and the name differs from the source even when case is
                // ignored.
                if (!newVersion.getText().isEmpty() && oldVersion.getSelectedIndex() != -1 &&
                    !newVersion.getText().equalsIgnoreCase((String) oldVersion.getSelectedItem()))
                {
                    try
                    {
                        // toArray takes a snapshot of the listed mod Files at the moment of the
                        // click.
                        runWorker(new MCPatcher((String) oldVersion.getSelectedItem(),
                                                  newVersion.getText(),
                                                  Arrays.asList(additionalModsModel.toArray())));

                        JOptionPane.showMessageDialog(XRayInstaller.GUI, "Minecraft has been patched successfully!");
                    }
                    catch (Exception e)
                    {
                        XRayInstaller.showException(e);
                    }
                }
            }
        });

        reloadVersions();
    }

    /**
     * Runs on the caller's thread, the event thread for both handlers, and throws whatever get
     * throws, so the callers' success message depends on it returning.
     */
    private void runWorker(SwingWorker worker) throws Exception
    {
        final JDialog progressDialog = new ProgressDialog(XRayInstaller.GUI);

        worker.addPropertyChangeListener(new SwingWorkerCompletionWaiter(progressDialog));
        worker.execute();
        progressDialog.setVisible(true);
        // get waits for completion and rethrows a failure from doInBackground wrapped in
        // ExecutionException.
        worker.get();
    }

    private void addAdditionalMod()
    {
        // This sets a global UIManager default, so it also affects any file chooser made later.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        final JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(rememberDirectory);
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Minecraft Mods", "jar", "zip"));

        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            rememberDirectory = fc.getCurrentDirectory();

            // File.equals compares paths, so choosing the same file twice lists it only once.
            if (!additionalModsModel.contains(fc.getSelectedFile()))
                additionalModsModel.addElement(fc.getSelectedFile());
        }
    }

    private void reloadVersions()
    {
        File mcVersions = new File(XRayInstaller.mcDirectory, "versions");

        // If the versions folder is missing, the combo box keeps its current model, which is empty
        // at startup.
        if (mcVersions.exists())
        {
            oldVersion.setModel(new DefaultComboBoxModel(mcVersions.list(new MCFileFilter())));
            // For this non-editable combo box, a target name that is not in the list leaves the
            // selection unchanged.
            oldVersion.setSelectedItem(System.getProperty("XRayTarget"));
        }
    }

    class SwingWorkerCompletionWaiter implements PropertyChangeListener
    {
        private final JDialog dialog;

        public SwingWorkerCompletionWaiter(JDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Only the "state" property reaching DONE closes the dialog; SwingWorker fires it on
            // the event thread whether doInBackground returned or threw.
            if ("state".equals(event.getPropertyName()) && SwingWorker.StateValue.DONE == event.getNewValue())
            {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }
}
