/*
 * Shows a radio-button dialog for picking a video quality code and saves that code as the integer
 * preference Qulity in the default preferences when OK is pressed. The checked-change listener
 * keeps the latest code in the quality field, and the OK handler writes it. Both buttons show the
 * passed interstitial if it is loaded.
 */
package cctv.camera.monitor.wallpaper.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.InterstitialAd;

public class QualityDialog {

    /**
     * Code saved on OK, chosen by radio id: HIGH 0, HD 1, low 2, low320 3, MMS 4, Normal 5. It
     * stays 0 when no button is checked.
     */
    int quality = 0;
    RadioGroup qualityGroup = null;
    SharedPreferences prefs;
    Context context;

    public QualityDialog(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void showQualityDialog(final InterstitialAd ad) {
        LayoutInflater inflaterQL = LayoutInflater.from(context);
        View qlView = inflaterQL.inflate(R.layout.dialog_ql, null);
        qualityGroup = qlView.findViewById(R.id.radioGroup1);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(qlView);
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every child of the group is cast to RadioButton, so the layout must hold only
                // radio buttons there. For example, checking radioHD sets quality to 1.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton btn = (RadioButton) group.getChildAt(i);
                    // only the newly checked button decides the quality
                    if (btn.getId() != checkedId) {
                        continue;
                    }
                    if (btn.getId() == R.id.radioHIGH) {
                        quality = 0;
                    } else if (btn.getId() == R.id.radioHD) {
                        quality = 1;
                    } else if (btn.getId() == R.id.radiolow) {
                        quality = 2;
                    } else if (btn.getId() == R.id.radiolow320) {
                        quality = 3;
                    } else if (btn.getId() == R.id.radiolowMMS) {
                        quality = 4;
                    } else if (btn.getId() == R.id.radiolowNormal) {
                        quality = 5;
                    }
                }

            }
        });
        alert.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // commit writes synchronously, so the code is stored before the interstitial or
                // the next screen reads preferences.
                prefs.edit().putInt("Qulity", quality).commit();
                if (ad.isLoaded()) {
                    ad.show();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (ad.isLoaded()) {
                    ad.show();
                }
                dialog.cancel();
            }
        });
        alert.create().show();
    }
}
