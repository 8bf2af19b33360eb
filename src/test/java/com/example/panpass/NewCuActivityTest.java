/*
 * Drives the new customer screen under Robolectric through opening, scanning codes with the
 * capture screen, the birthday and due date rules, the submit checks, and submitting to the server
 * started for each test. A successful submit is followed into UpLoadSucActivity. A refused one
 * must leave the screen open with its submit button clickable. The codes to sell reach the screen
 * either by scanning or by being added to GVariables' code list before open.
 */
package com.example.panpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.panpass.base.GVariables;
import com.example.panpass.feiheapp.R;
import com.example.panpass.fragmain.NewCuActivity;
import com.example.panpass.fragmain.UpLoadSucActivity;
import com.google.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

public class NewCuActivityTest extends AppTestBase {

    /**
     * 18 characters, so it is counted and labelled as a box code.
     */
    private static final String BOX = "690100000000000001";
    /**
     * 16 characters, so it is counted as a piece.
     */
    private static final String PIECE = "6902000000000001";

    /**
     * Kept so a test can pause and resume the screen.
     */
    private ActivityController<NewCuActivity> controller;
    private NewCuActivity screen;

    /**
     * Waits until sp_qudao has an adapter, i.e. the member sources have loaded; a test calling
     * this fails with "timed out" if they never load.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(NewCuActivity.class).setup();
        screen = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) screen.findViewById(R.id.sp_qudao)).getAdapter() != null;
            }
        });
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Clicks the date field, sets the newest dialog to the date, confirms with OK, then idles so
     * the screen's check and its toast or text change are done before the test reads them.
     */
    private void pickDate(int id, Calendar date) {
        screen.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Calendar.add clamps the day when the target month is shorter; e.g. adding 1 month to the
     * 31st of a 31-day month lands on the last day of the next month.
     */
    private static Calendar monthsFromNow(int months) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, months);
        return date;
    }

    /**
     * Builds the text the date field is expected to show: month is index plus one and nothing is
     * zero-padded, so month index 2 and day 5 end in "-3-5".
     */
    private static String shown(Calendar date) {
        return date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH);
    }

    /** Everything the checks ask for, as a clerk fills it in for a baby born last year. */
    private void fillIn() {
        type(R.id.et_consumer_name, "李女士");
        type(R.id.et_consumer_phone, "13800000000");
        type(R.id.et_consumer_add, "北京市朝阳区1号");
        type(R.id.et_babyname, "小宝");
        // Ten characters, the length the certificate number check asks for.
        type(R.id.et_baby_number, "A123456789");
        ((Spinner) screen.findViewById(R.id.sp_relationship)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.sp_qudao)).setSelection(2);
        // Twelve months back keeps the birthday in the past, as the birthday rule requires.
        pickDate(R.id.tv_baby_birth, monthsFromNow(-12));
    }

    @Test
    public void opensWithSellerStoreAndMemberSources() throws Exception {
        // The seller's name is stored in the "preferences" file under UserName before opening,
        // since the saler field must show it.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit().putString("UserName", "王导购").commit();
        open();
        assertEquals("王导购", text(R.id.saler));
        assertEquals(AGENCY, text(R.id.store_name));
        Spinner sources = (Spinner) screen.findViewById(R.id.sp_qudao);
        // Four sources with "朋友推荐" at index 1, and 13 relationships; fillIn's selections 1 and 2
        // must stay within these counts.
        assertEquals(4, sources.getAdapter().getCount());
        assertEquals("朋友推荐", sources.getAdapter().getItem(1));
        assertEquals(13, ((Spinner) screen.findViewById(R.id.sp_relationship)).getAdapter().getCount());
    }

    @Test
    public void withoutServerSaysItCannotOpenNewCustomers() throws Exception {
        // With nothing listening at server.url, the screen must report being offline in an alert;
        // open is not used because the sources it waits for would never load.
        serverDown();
        Robolectric.buildActivity(NewCuActivity.class).setup();
        assertEquals("未联网状态下无法新开客", message(waitForAlert()));
    }

    @Test
    public void scannedCodesAreListedAndCountedAndCanBeDeleted() throws Exception {
        open();
        // Each code goes through the capture screen's form: child 0 is the text field and child 1
        // the confirm button.
        for (String code : new String[]{BOX, PIECE}) {
            screen.findViewById(R.id.scancode).performClick();
            Intent scan = shadowOf(screen).getNextStartedActivity();
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            // The scan is started with "3", the gurid for sales.
            assertEquals("3", scan.getStringExtra("panpass.intent.params4"));
            CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            ViewGroup form = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(code);
            form.getChildAt(1).performClick();
            assertTrue(camera.isFinishing());
        }
        // The list and counts are checked only after a pause and resume, which is when the screen
        // is expected to show the codes scanned meanwhile.
        controller.pause().resume();
        ListView list = (ListView) screen.findViewById(R.id.salescode_listView);
        assertEquals(2, list.getAdapter().getCount());
        // BOX counts as one box and PIECE as one piece, by their 18 and 16 character lengths.
        assertEquals("1", text(R.id.goodsbox));
        assertEquals("1", text(R.id.goodspice));

        // Row 0 is built fresh from the adapter; its delete icon goes through SaleLisAdapter's
        // listener, so the count only drops if the screen has set one.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("箱码:", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        row.findViewById(R.id.img_del).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PIECE, list.getAdapter().getItem(0));
        // Deleting the box code must lower the box count to 0 while the piece count stays 1.
        assertEquals("0", text(R.id.goodsbox));
        assertEquals("1", text(R.id.goodspice));
    }

    @Test
    public void datePickerKeepsTheBirthdayAndDueDateRules() throws Exception {
        open();
        // A birthday a year ahead is refused with a toast, and the field keeps its prompt text.
        pickDate(R.id.tv_baby_birth, monthsFromNow(12));
        assertTrue(ShadowToast.showedToast("生日必须比现在早"));
        assertEquals("点我选择日期", text(R.id.tv_baby_birth));
        Calendar born = monthsFromNow(-2);
        pickDate(R.id.tv_baby_birth, born);
        assertEquals(shown(born), text(R.id.tv_baby_birth));

        // Switching to the due date clears the chosen birthday and hides the baby gender row.
        screen.findViewById(R.id.rb_baby_edd).performClick();
        assertEquals("点我选择日期", text(R.id.tv_baby_birth));
        assertEquals(View.GONE, screen.findViewById(R.id.tr_baby_gender).getVisibility());
        // The due date must be later than now and no more than ten months away: -1 and +11 months
        // are refused, +3 is accepted.
        pickDate(R.id.tv_baby_edd, monthsFromNow(-1));
        assertTrue(ShadowToast.showedToast("预产期必须比现在晚"));
        pickDate(R.id.tv_baby_edd, monthsFromNow(11));
        assertTrue(ShadowToast.showedToast("预产期距离当前不能超过十个月"));
        assertEquals("点我选择日期", text(R.id.tv_baby_edd));
        Calendar due = monthsFromNow(3);
        pickDate(R.id.tv_baby_edd, due);
        assertEquals(shown(due), text(R.id.tv_baby_edd));

        // Switching back shows the gender row again and clears the due date.
        screen.findViewById(R.id.rb_baby_birth).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tr_baby_gender).getVisibility());
        assertEquals("点我选择日期", text(R.id.tv_baby_edd));
    }

    @Test
    public void submitIsRefusedByTheScreensChecks() throws Exception {
        open();
        // On an empty form the name check is the first to fail.
        screen.findViewById(R.id.tv_nc_add_submit).performClick();
        assertEquals("消费者姓名不能为空", ShadowToast.getTextOfLatestToast());

        // fillIn passes every check up to the certificate number, so clearing only that field
        // shows it is checked before the codes.
        fillIn();
        type(R.id.et_baby_number, "");
        screen.findViewById(R.id.tv_nc_add_submit).performClick();
        assertEquals("请输入正确的10位宝宝出生证明编号", ShadowToast.getTextOfLatestToast());

        type(R.id.et_baby_number, "A123456789");
        screen.findViewById(R.id.tv_nc_add_submit).performClick();
        // With every field valid but no codes, submit stops at the missing codes.
        assertEquals("您尚未添加任何箱码或追溯码", ShadowToast.getTextOfLatestToast());

        // After switching to due date with no date picked and a bad email, the toast names the
        // email, not the missing codes, so the email format is checked before the code list.
        screen.findViewById(R.id.rb_baby_edd).performClick();
        type(R.id.et_consumer_email, "not-an-address");
        screen.findViewById(R.id.tv_nc_add_submit).performClick();
        assertEquals("请输入合法的Email地址", ShadowToast.getTextOfLatestToast());
        // A refused submit must leave the button clickable.
        assertTrue(screen.findViewById(R.id.tv_nc_add_submit).isClickable());
    }

    @Test
    public void submitSellsTheCodesAndShowsTheResult() throws Exception {
        // Both codes are taken into stock on the server first, because the sale is refused for
        // codes that are not in stock.
        stockIn(BOX, PIECE);
        // The codes are added to GVariables' list before open so the screen starts with them and
        // no scanning is needed.
        GVariables.getInstance().getCodelist3().add(BOX);
        GVariables.getInstance().getCodelist3().add(PIECE);
        open();
        fillIn();
        screen.findViewById(R.id.tv_nc_add_submit).performClick();

        Intent result = waitForStart(screen);
        assertEquals(UpLoadSucActivity.class.getName(), result.getComponent().getClassName());
        // One box and one piece, counted from the two codes' lengths.
        assertEquals("1", result.getStringExtra("box"));
        assertEquals("1", result.getStringExtra("pic"));
        String stockId = result.getStringExtra("stockid");
        // The stock id the server gives a sale starts with "XS".
        assertTrue(stockId, stockId.startsWith("XS"));
        // Opens the result screen with the same intent to check what it shows.
        UpLoadSucActivity shown = Robolectric.buildActivity(UpLoadSucActivity.class, result).setup().get();
        assertEquals("单号：" + stockId, ((TextView) shown.findViewById(R.id.tv_suc_stockid)).getText().toString());
        assertEquals("消费者：李女士", ((TextView) shown.findViewById(R.id.tv_suc_person)).getText().toString());
        // The server's message is shown as sent: the customer's name and a total of 2 codes.
        assertEquals("开新客成功，李女士的购买已记录，共2个码", ((TextView) shown.findViewById(R.id.tv_suc_msg)).getText().toString());
        // A successful submit finishes the new customer screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverRefusalIsShownInADialog() throws Exception {
        // Only BOX is in stock, so the server refuses PIECE.
        stockIn(BOX);
        GVariables.getInstance().getCodelist3().add(BOX);
        GVariables.getInstance().getCodelist3().add(PIECE);
        open();
        fillIn();
        screen.findViewById(R.id.tv_nc_add_submit).performClick();

        // The refusal text comes back from the server and is shown unchanged in an alert.
        assertEquals("以下码不在库存中：" + PIECE + " " + PIECE, message(waitForAlert()));
        // After a refusal the screen stays open and can be submitted again.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.tv_nc_add_submit).isClickable());
    }
}
