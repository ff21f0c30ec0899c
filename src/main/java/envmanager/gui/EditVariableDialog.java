package envmanager.gui;

import envmanager.model.EnvironmentVariable;
import java.awt.Frame;

/**
 * Modal dialog for changing a variable, filled with its current name, value and flags.
 */
public class EditVariableDialog extends AddVariableDialog {

    public EditVariableDialog(Frame owner, EnvironmentVariable variable) {
        super(owner, "Edit Variable", variable);
    }
}
