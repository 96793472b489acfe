/*
 * Lets the user pick a subject from a spinner, type a complaint and then start ComplaintTask. On
 * submit it first maps the selected subject name to its id through SubjectsTask's parallel
 * subjectNames and subjectIds arrays, and stores the id in the static selectedSubject. It then
 * checks the text field, the id and the connection, in that order, and each failure gets its own
 * toast. It keeps no validator of its own and uses the shared BradWill.fieldValidator.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.tasks.ComplaintTask;
import app.net.tasks.SubjectsTask;
import app.util.AppConstants;

import com.lorvalor.tiss_safaris.BradWill;
import com.lorvalor.tiss_safaris.R;

import java.util.Arrays;

public class ComplaintDialog extends Dialog implements android.view.View.OnClickListener {

    public AppCompatActivity activity;
    public LinearLayout cancelButton, submitButton;
    public static EditText complaintField;
    public static Spinner subjectSpinner;
    /**
     * Reassigned on every submit click, to null when nothing valid is selected, so it reflects the
     * last attempt rather than the last successful one.
     */
    public static String selectedSubject;

    public ComplaintDialog(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;
    }



    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.submit:
                // look up the id of the subject whose name is selected in the spinner; none
                // selected, or a name not among the loaded subjects, leaves no id
                Object subject = subjectSpinner.getSelectedItem();
                // Entry i of subjectNames must match entry i of subjectIds. With names
                // {"Fare","Driver"} and "Driver" selected, indexOf gives 1 and the id becomes
                // subjectIds[1]. Matching uses toString, so duplicate names resolve to the first
                // occurrence.
                int subjectIndex = subject == null ? -1 : Arrays.asList(SubjectsTask.subjectNames).indexOf(subject.toString());
                selectedSubject = subjectIndex < 0 ? null : SubjectsTask.subjectIds[subjectIndex];
                if (BradWill.fieldValidator.validateFields(complaintField)){
                    // No id shows the generic error and keeps the dialog open.
                    if(selectedSubject != null) {
                        // The connection is checked last, so an offline user sees the no-internet
                        // toast only after filling in the complaint and choosing a known subject.
                        if (BradWill.connectionChecker.isConnected()) {
                            new ComplaintTask(activity).execute();
                            dismiss();
                        } else {
                            Toast.makeText(activity,
                                    AppConstants.msgNoInternet,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(activity,
                                AppConstants.msgGenericError,
                                Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    Toast.makeText(activity,
                            AppConstants.msgEnterAllFields,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(1);
        setContentView(R.layout.submit_complaint_dialog);
        complaintField = findViewById(R.id.complaint);


        cancelButton = findViewById(R.id.cancel);
        submitButton = findViewById(R.id.submit);
        subjectSpinner = findViewById(R.id.subject);

        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }
}
