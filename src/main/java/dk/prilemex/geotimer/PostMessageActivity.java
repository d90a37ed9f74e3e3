/*
 * Builds a text summary of a timer from the launching intent's extras and puts it in an editable
 * field. When the post button is pressed, the edited text is handed to whichever app the user
 * picks from a share chooser.
 */
package dk.prilemex.geotimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PostMessageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_message);

		// The launching intent must carry extras, since the lines below read them without a null
		// check; a missing name, created or total value shows up as "null" in the text.
		final Bundle extras = getIntent().getExtras();
		String message = "My GeoTimer \"" + extras.getString(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_NAME) + "\"" +
						 " was created " + extras.getString(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_CREATED) +
						 " and has recorded " + extras.getString(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_TOTAL);
		// Each average is added only when its key is present, so an intent with just the per-week
		// key yields "..., X per week."
		if (extras.containsKey(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_DAY)) {
			message += ", " + extras.getString(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_DAY) + " per day";
		}
		if (extras.containsKey(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_WEEK)) {
			message += ", " + extras.getString(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_WEEK) + " per week";
		}
		if (extras.containsKey(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_MONTH)) {
			message += ", " + extras.getString(GeoTimerMapActivity.INTENT_EXTRAS_TIMER_AVG_PER_MONTH) + " per month";
		}
		message += ".";

		final EditText messageEditText = (EditText) findViewById(R.id.message_edittext);
		messageEditText.setText(message);
		final Button postButton = (Button) findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The text is read when the button is clicked, so any edits the user made in the
				// field are what gets shared.
				sendIntent.putExtra(Intent.EXTRA_TEXT, messageEditText.getText().toString());
				startActivity(Intent.createChooser(sendIntent, "Post message"));
			}
		});
	}
}
