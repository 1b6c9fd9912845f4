/*
 * Shows the device model, app version, Android release and API level, and sends them together with
 * a typed description as an issue report. onCreate finds the views, onStart fills both the fields
 * and the labels, and the send menu item posts the values through TahaNodeRestClient to the
 * "issues" path when the device is online. The outcome is only logged or shown as a toast.
 */
package wireless.taha.com.wirelessfile;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class Report extends AppCompatActivity {
TextView devicemodel,appversion,androidversion,sdklevel;
    String model,version,sdk,androidv;
    EditText description_ed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon finishes this activity and returns to the screen that opened it.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.action_back));
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        devicemodel= (TextView) findViewById(R.id.devicemodel);
        appversion= (TextView) findViewById(R.id.appversion);
        androidversion= (TextView) findViewById(R.id.androidversion);
        sdklevel= (TextView) findViewById(R.id.sdklevel);
        description_ed = (EditText) findViewById(R.id.issue_description);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The fields are rebuilt on each start, before the menu can be used, so the send action
        // always finds them set; the model reads as "Maker (Model)".
        model=Build.MANUFACTURER + " (" + Build.MODEL + ")";
        version=BuildConfig.VERSION_NAME;
        sdk=""+ Build.VERSION.SDK_INT;
        androidv=Build.VERSION.RELEASE;
        devicemodel.setText(model);
        appversion.setText(version);
        sdklevel.setText(sdk);
        androidversion.setText(androidv);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send_report) {
            // When offline, only the toast appears and no request is built or sent.
            if(!TaSystemUtilities.isOnline(getApplicationContext())){
                Toast.makeText(getApplicationContext(),"Device is offline. Your report will be sent once connected!", Toast.LENGTH_LONG).show();
            }else {
                RequestParams params=new RequestParams();
                // productID and auto_generated are sent as fixed values along with the device
                // fields and the description.
                params.put("productID",3);
                params.put("model",model);
                params.put("version",version);
                params.put("android",androidv);
                params.put("sdk",sdk);
                params.put("description",description_ed.getText().toString());
                params.put("auto_generated",1);
                // Only exceptions thrown while starting the request land here; network and server
                // errors arrive later in onFailure.
                try {
                    sendReport(params);
                } catch (Exception e) {
                    Log.e("appdev>",""+e);
                    Toast.makeText(getApplicationContext(),"Something went wrong :( please try again later.", Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    public void sendReport(RequestParams params) throws Exception{
        // The request is asynchronous: sendReport returns at once and one of the handler methods
        // runs when the request finishes.
        TahaNodeRestClient.post("issues", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Success is only logged with its status code; the screen stays open and the typed
                // description is kept.
                Log.i("appdev>",""+statusCode);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(getApplicationContext(),"Something went wrong :( please try again later.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
