package app.util;

import android.widget.EditText;

/**
 * Checks that input fields are filled in.
 */
public class FieldValidator {

    public FieldValidator() {
    }

    /**
     * True when every field holds some text other than spaces.
     */
    public boolean validateFields(EditText... fields) {
        for (EditText field : fields) {
            if (field.getText().toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
