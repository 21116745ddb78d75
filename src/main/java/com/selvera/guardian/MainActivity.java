/*
 * Builds the whole settings screen in code for a family supervision tool, behind a parent PIN.
 * render() clears root and rebuilds it each time: with no PIN stored it shows PIN creation, while
 * locked it shows PIN entry, and once unlocked it shows the main panel. The unlocked flag lives
 * only in memory and is cleared in onStop, so every return to the app asks for the PIN again. The
 * main panel opens dialogs for a usage report, the allowed-app list, per-app daily minute limits
 * and bedtime hours. It also has switches for protection and bedtime, which save their values
 * through the Store helper, with Notice and GuardService called alongside.
 */
package com.selvera.guardian;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MainActivity extends Activity {

    /**
     * Vertical container inside the ScrollView; every render() empties and refills it, so no view
     * survives from one render to the next.
     */
    private LinearLayout root;
    /**
     * Held only in this instance, so a fresh activity instance also starts locked.
     */
    private boolean unlocked = false;
    /**
     * Light and dim text colours plus an accent, chosen to read on the dark background set in
     * onCreate.
     */
    private static final int FG = Color.rgb(235, 235, 235);
    private static final int DIM = Color.rgb(160, 160, 160);
    private static final int GREEN = Color.rgb(120, 220, 140);

    /**
     * Converts dp to pixels by screen density, truncating; for example, 16 at density 2.75 gives
     * 44.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    /**
     * Returns a new params object per call, since each added view needs its own: full width,
     * wrapped height, 16dp side and 6dp vertical margins.
     */
    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(16), dp(6), dp(16), dp(6));
        return p;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(18, 18, 22));
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
        // onResume follows onCreate, so the first launch renders twice; render clears root first,
        // so the second pass just rebuilds.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-rendering here makes the permission sections reflect grants made while the user was
        // away in the system Settings screens.
        render();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unlocked = false; // أي خروج من التطبيق = لازم PIN تاني
    }

    /**
     * Asks AppOpsManager about the usage-stats op for this app's uid; any mode other than
     * MODE_ALLOWED, including the default mode, counts as not granted.
     */
    private boolean usageGranted() {
        AppOpsManager ao = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        int m = ao.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return m == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Title and intro are always drawn; the PIN-existence check comes before the unlocked check,
     * so the creation screen wins until a PIN is saved.
     */
    private void render() {
        root.removeAllViews();
        TextView title = text("حارس مدى", 24, GREEN, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, lp());
        TextView intro = text("أداة أسرية شفافة: الطفل يشوف إن الجهاز تحت إشراف، ومفيش قراية رسايل، ومفيش نت ولا إرسال لأي حد.", 13, DIM, false);
        intro.setGravity(Gravity.CENTER);
        root.addView(intro, lp());

        if (!Store.hasPin(this)) { pinScreen(true); return; }
        if (!unlocked) { pinScreen(false); return; }
        main();
    }

    /**
     * One screen serves both cases: first=true creates a PIN, false checks one; both paths reject
     * input shorter than 4 characters before doing anything else, e.g. "123" only shows a toast.
     */
    private void pinScreen(boolean first) {
        root.addView(text(first
                ? "اعمل رقم سري (٤ أرقام أو أكتر) لحماية الإعدادات. ده بتاع الأب/الأم بس."
                : "اكتب الرقم السري للدخول للإعدادات", 15, FG, true), lp());
        final EditText e = new EditText(this);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setTextColor(FG);
        root.addView(e, lp());
        Button b = new Button(this);
        b.setText(first ? "حفظ الرقم السري" : "دخول");
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String p = e.getText().toString();
                if (p.length() < 4) {
                    Toast.makeText(MainActivity.this, "٤ أرقام على الأقل", Toast.LENGTH_SHORT).show();
                    return;
                }
                // First-time setup saves the PIN, shows the supervision notice and unlocks
                // directly, so the parent does not retype the PIN.
                if (first) {
                    Store.setPin(MainActivity.this, p);
                    Notice.show(MainActivity.this);
                    unlocked = true;
                    render();
                } else {
                    // A wrong PIN only shows a toast; nothing limits the number of attempts.
                    if (Store.checkPin(MainActivity.this, p)) { unlocked = true; render(); }
                    else Toast.makeText(MainActivity.this, "الرقم غلط", Toast.LENGTH_SHORT).show();
                }
            }
        });
        root.addView(b, lp());
        if (first) {
            root.addView(text("ملحوظة: لو نسيت الرقم مفيش استرجاع - تمسح بيانات التطبيق من إعدادات الأندرويد.", 12, DIM, false), lp());
        }
    }

    /**
     * Main panel order: notice status, usage access or report, allowed apps, overlay permission,
     * protection switch, limits, bedtime, caveats, lock button.
     */
    private void main() {
        root.addView(text("الإشعار الظاهر على الجهاز: \"الجهاز ده تحت إشراف الأسرة\" - شغال ومفيش وضع مخفي.", 14, GREEN, false), lp());

        Button shownotif = new Button(this);
        shownotif.setText("اعرض الإشعار تاني");
        shownotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Notice.show(MainActivity.this);
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices
                // skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
            }
        });
        root.addView(shownotif, lp());

        // ====== الإذن ١: وقت استخدام النهاردة ======
        if (!usageGranted()) {
            root.addView(text("عشان نحسب وقت استخدام التطبيقات لازم تفعل \"الوصول لبيانات الاستخدام\" من إعدادات الموبايل. ده بيقيس وقت كل تطبيق بس، مش محتواه.", 14, FG, false), lp());
            Button b = new Button(this);
            b.setText("افتح إعدادات الوصول لبيانات الاستخدام");
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            });
            root.addView(b, lp());
        } else {
            Button r = new Button(this);
            r.setText("تقرير استخدام النهارده");
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { report(); }
            });
            root.addView(r, lp());
        }

        // ====== قائمة التطبيقات المسموحة ======
        Button al = new Button(this);
        al.setText("التطبيقات المسموحة");
        al.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { allowedDialog(); }
        });
        root.addView(al, lp());

        // ====== الإذن ٢: العرض فوق التطبيقات الأخرى (عشان شاشة الحجب) ======
        root.addView(text("الحماية الفعلية:", 16, FG, true), lp());
        // The overlay permission section appears only while the permission is missing; once
        // granted, nothing is shown here.
        if (!Settings.canDrawOverlays(this)) {
            root.addView(text("عشان نعرض شاشة الحجب فوق التطبيق لازم تفعل \"العرض فوق التطبيقات الأخرى\". ده بس لعرض شاشة \"التطبيق ده متوقف\" - مش بنقرا أي حاجة منه.", 14, FG, false), lp());
            Button ob = new Button(this);
            ob.setText("افتح إعداد العرض فوق التطبيقات");
            ob.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
            });
            root.addView(ob, lp());
        }

        // مفتاح تشغيل الحماية
        Switch swProtect = new Switch(this);
        swProtect.setTextColor(FG);
        swProtect.setText("تشغيل الحجب (حدود التطبيقات + وقت النوم)");
        // The saved state is applied before the listener is attached, so setting it does not
        // trigger a write back to Store.
        swProtect.setChecked(Store.protect(this));
        swProtect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                // The new value is saved even when usage access is missing; the toast only warns.
                // The notice and permission request run both ways, but only turning protection off
                // calls stopService.
                Store.setProtect(MainActivity.this, on);
                if (on && !usageGranted())
                    Toast.makeText(MainActivity.this, "فعّل الوصول لبيانات الاستخدام الأول", Toast.LENGTH_LONG).show();
                Notice.show(MainActivity.this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
                if (!on) Notice.stopService(MainActivity.this);
            }
        });
        root.addView(swProtect, lp());

        Button lim = new Button(this);
        lim.setText("حدود وقت التطبيقات (دقايق في اليوم)");
        lim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { limitsDialog(); }
        });
        root.addView(lim, lp());

        // نوم
        Switch bedOn = new Switch(this);
        bedOn.setTextColor(FG);
        // pickBed stores times as minutes after midnight, and GuardService.fmt turns them into the
        // label text.
        bedOn.setText("وقت النوم: " + GuardService.fmt(Store.bedStart(this)) + " - "
                + GuardService.fmt(Store.bedEnd(this)) + " (المسموحة بس تفتح)");
        // As with the protection switch, the state is set before the listener is attached.
        bedOn.setChecked(Store.bedtimeOn(this));
        bedOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                // Unlike the protection switch, this only saves the flag; it does not call Notice
                // or stop the service.
                Store.setBedtimeOn(MainActivity.this, on);
            }
        });
        root.addView(bedOn, lp());

        Button bedBtn = new Button(this);
        bedBtn.setText("غيّر ساعات النوم");
        bedBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickBed(); }
        });
        root.addView(bedBtn, lp());

        root.addView(text("حدود صريحة: ده قفل \"ناعم\". الطفل الفاهم يقدر يمسح التطبيق أو يشيل صلاحياته من إعدادات الأندرويد، والتطبيق مش بيقدر يمنع ده. الكشف عن التطبيق المفتوح بياخد ثانية أو اتنين، والخدمة بتستهلك بطارية بسيطة. المكالمات والشاشة الرئيسية دايمًا شغالة. لو الحجب مش شغال، اتأكد إن الوصول لبيانات الاستخدام والعرض فوق التطبيقات مفعلين وإن التطبيق مستثنى من توفير البطارية.", 12, DIM, false), lp());

        Button lock = new Button(this);
        lock.setText("قفل الإعدادات");
        lock.setOnClickListener(new View.OnClickListener() {
            // Clearing the flag and re-rendering drops straight back to the PIN entry screen.
            public void onClick(View v) { unlocked = false; render(); }
        });
        root.addView(lock, lp());
    }

    /**
     * Any failure, such as a package that is no longer installed, falls back to showing the raw
     * package name.
     */
    private String label(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    /**
     * Sorts packages by usage time, largest first, then turns milliseconds into whole minutes by
     * integer division. Entries under a minute are skipped: 59,999 ms gives 0 and is dropped,
     * while 150,000 ms gives 2. The total adds these rounded-down minutes, so it can fall short of
     * the true sum.
     */
    private void report() {
        Usage.Result r = Usage.today(this);
        List<Map.Entry<String, Long>> list = new ArrayList<Map.Entry<String, Long>>(r.ms.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        StringBuilder sb = new StringBuilder();
        long total = 0;
        for (Map.Entry<String, Long> en : list) {
            long m = en.getValue() / 60000;
            if (m < 1) continue;
            total += m;
            sb.append(label(en.getKey())).append(": ").append(m).append(" دقيقة\n");
        }
        // With nothing left after the filter, a single message replaces the list; otherwise the
        // total line is put in front.
        if (sb.length() == 0) sb.append("مفيش استخدام مسجل لسه النهارده.");
        else sb.insert(0, "الإجمالي: " + total + " دقيقة (تقريبي من إحصائيات الأندرويد)\n\n");

        TextView body = text(sb.toString(), 15, FG, false);
        body.setPadding(dp(12), dp(12), dp(12), dp(12));
        ScrollView sv = new ScrollView(this);
        sv.addView(body);
        // The ScrollView keeps a long list readable; the button's null listener just dismisses the
        // dialog.
        new AlertDialog.Builder(this).setTitle("تقرير النهارده").setView(sv).setPositiveButton("قفل", null).show();
    }

    /**
     * Launcher activities of installed apps; a package with several launcher activities appears
     * once per activity.
     */
    private List<ResolveInfo> launchables() {
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        return getPackageManager().queryIntentActivities(main, 0);
    }

    /**
     * Keys of the form "label|package" make the TreeMap sort rows by label while keeping apps with
     * equal labels apart. This app's own package is left out.
     */
    private void limitsDialog() {
        PackageManager pm = getPackageManager();
        final TreeMap<String, String> labeled = new TreeMap<String, String>();
        for (ResolveInfo ri : launchables()) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;
            labeled.put(ri.loadLabel(pm).toString() + "|" + pkg, pkg);
        }
        final List<String> pkgs = new ArrayList<String>();
        List<String> items = new ArrayList<String>();
        // pkgs and items are filled in the same iteration order, so the dialog's index `which`
        // maps straight to a package.
        for (Map.Entry<String, String> en : labeled.entrySet()) {
            pkgs.add(en.getValue());
            int cur = Store.limit(this, en.getValue());
            // Package names cannot contain '|', so the last '|' is always the separator, even if a
            // label has one.
            items.add(en.getKey().substring(0, en.getKey().lastIndexOf('|'))
                    + (cur > 0 ? "  (" + cur + " د)" : ""));
        }
        new AlertDialog.Builder(this)
                .setTitle("اختار تطبيق تحدد وقته")
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        limitFor(pkgs.get(which));
                    }
                })
                .setNegativeButton("قفل", null).show();
    }

    /**
     * Shows the current limit only when it is positive. Empty, non-numeric or overflowing input
     * such as "99999999999" fails parsing and saves 0, which the hint describes as no limit. The
     * re-render refreshes the main panel.
     */
    private void limitFor(final String pkg) {
        final EditText e = new EditText(this);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setHint("دقايق في اليوم (٠ = من غير حد)");
        int cur = Store.limit(this, pkg);
        if (cur > 0) e.setText(String.valueOf(cur));
        new AlertDialog.Builder(this)
                .setTitle(label(pkg))
                .setView(e)
                .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        int m = 0;
                        try { m = Integer.parseInt(e.getText().toString().trim()); } catch (Exception ex) {}
                        Store.setLimit(MainActivity.this, pkg, m);
                        render();
                    }
                })
                .setNegativeButton("لغي", null).show();
    }

    /**
     * Chains two pickers: the end picker opens only after a start time is confirmed, so cancelling
     * either one saves nothing. Defaults are 21:00 and 07:00, and the final false selects 12-hour
     * display. For example, 21:30 to 07:00 is stored as 1290 and 420.
     */
    private void pickBed() {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker tp, int h, int m) {
                final int start = h * 60 + m;
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker tp2, int h2, int m2) {
                        Store.setBed(MainActivity.this, start, h2 * 60 + m2);
                        render();
                    }
                }, 7, 0, false).show();
                // Each picker is already shown when its toast appears, so the hint shows over it.
                Toast.makeText(MainActivity.this, "دلوقتي اختار ساعة نهاية وقت النوم", Toast.LENGTH_LONG).show();
            }
        }, 21, 0, false).show();
        Toast.makeText(MainActivity.this, "اختار ساعة بداية وقت النوم", Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same "label|package" sorting as limitsDialog. selected starts as a copy of the
     * stored set, so untouched entries and stored packages missing from this list are kept.
     * Cancelling discards changes, because only the save button writes.
     */
    private void allowedDialog() {
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
        final List<String> pkgs = new ArrayList<String>();
        final List<String> labels = new ArrayList<String>();
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (ResolveInfo ri : apps) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;
            sorted.put(ri.loadLabel(pm).toString() + "|" + pkg, pkg);
        }
        final Set<String> current = Store.allowed(this);
        final Set<String> selected = new HashSet<String>(current);
        // Sized to the map, which matches the row count, so index i lines up with pkgs and labels.
        boolean[] checked = new boolean[sorted.size()];
        int i = 0;
        for (Map.Entry<String, String> en : sorted.entrySet()) {
            pkgs.add(en.getValue());
            labels.add(en.getKey().substring(0, en.getKey().lastIndexOf('|')));
            checked[i++] = current.contains(en.getValue());
        }
        new AlertDialog.Builder(this)
                .setTitle("التطبيقات المسموحة للطفل")
                .setMultiChoiceItems(labels.toArray(new String[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface d, int which, boolean isChecked) {
                                if (isChecked) selected.add(pkgs.get(which));
                                else selected.remove(pkgs.get(which));
                            }
                        })
                .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Store.setAllowed(MainActivity.this, selected);
                        // The count shown includes stored packages that were not listed in the
                        // dialog.
                        Toast.makeText(MainActivity.this, "اتحفظت (" + selected.size() + " تطبيق) - القائمة دي هي اللي بتفتح وقت النوم", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("لغي", null).show();
    }
}
