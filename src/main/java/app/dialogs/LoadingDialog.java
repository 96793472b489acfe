/*
 * Shows a progress layout whose title and message come from the static title and message fields,
 * and starts the logo_shake animation on its image. onCreate reads the statics once, when the
 * dialog is first shown, so they must be set before that.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.tiss_safaris.R;

public class LoadingDialog extends Dialog implements android.view.View.OnClickListener {

    public Context context;
    public TextView titleView;
    public TextView messageView;
    /**
     * Static, so a value set for one loading dialog carries over to every later one until it is
     * reassigned.
     */
    public static String title;
    public static String message;
    public ImageView imageView;

    public LoadingDialog(AppCompatActivity activity) {
        super(activity);
        this.context = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);

        imageView = findViewById(R.id.holdingBriefImg);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);

        // Both must be non-null to be used. A title with a null message still falls back to both
        // placeholder texts.
        if(title != null && message != null){
            titleView.setText(title);
            messageView.setText(message);
        }else{
            titleView.setText("Title");
            messageView.setText("Dialog Sample Message");
        }
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.logo_shake);

        imageView.startAnimation(animation);

    }
}
