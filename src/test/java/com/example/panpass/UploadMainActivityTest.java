/*
 * Robolectric tests that drive UploadMainActivity's five upload tabs end to end. Each test saves
 * codes or orders locally under a kind, sets up the server's stock through the base class's
 * stockIn and call, and opens a tab. It then clicks the tab's buttons and asserts on the started
 * intent, dialogs, toasts and what is left in the local store. The screen and tab fields are set
 * by open(), so text, click, orders and tick only work after it. The kinds seen with each tab are
 * 1 for tab_in, 2 for tab_return, 3 for tab_sale, 4 for tab_check and 5 for tab_sale_return.
 */
package com.example.panpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.example.panpass.db.model.Order;
import com.example.panpass.db.model.ReturnOrder;
import com.example.panpass.entity.CheckBean;
import com.example.panpass.entity.UpLoadGoods;
import com.example.panpass.feiheapp.R;
import com.example.panpass.fragmain.UpLoadSalSucActivity;
import com.example.panpass.fragmain.UpLoadSucActivity;
import com.example.panpass.stock.StockSureActivity;
import com.example.panpass.upload.UploadMainActivity;
import com.example.panpass.util.StoreInfoUtil;
import com.example.panpass.view.MyExpandableListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

public class UploadMainActivityTest extends AppTestBase {

    /**
     * The screen counts BOX_A and BOX_B as boxes and PIECE_A as a piece; saving one box and one
     * piece shows 1 in both up_in_box and up_in_pice. The stock check groups BOX_A and BOX_B as
     * one product and PIECE_A as another.
     */
    private static final String BOX_A = "690100000000000011";
    private static final String PIECE_A = "6902000000000012";
    private static final String BOX_B = "690100000000000021";
    private static final String BOX_C = "690300000000000031";
    /**
     * Order times; the sale and consumer return tabs show each order under its time, and T1 is
     * also the ClientTimestamp sent with stock-outs.
     */
    private static final String T1 = "2026-12-01 10:00:00";
    private static final String T2 = "2026-12-01 11:00:00";
    private static final String T3 = "2026-12-01 12:00:00";

    private UploadMainActivity screen;
    private View tab;

    private void open(int tabId) {
        // setup() runs the activity through create, start and resume. The tab's fragment exists
        // only after the tab click and idle(), so it is looked up last. Each call replaces screen
        // and tab, so a test that saves new rows calls open again to see them.
        screen = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
        screen.findViewById(tabId).performClick();
        idle();
        tab = screen.getFragmentManager().findFragmentById(R.id.fl_upload).getView();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tab.findViewById(id).performClick();
        idle();
    }

    /** Confirms the "确认删除吗?" question. */
    private void confirm() throws Exception {
        AlertDialog question = waitForAlert();
        assertEquals("确认删除吗?", String.valueOf(shadowOf(question).getTitle()));
        // Here the negative button is the one that carries out the delete, as the row counts after
        // each confirm() show.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private ExpandableListAdapter orders() {
        return ((MyExpandableListView) tab.findViewById(R.id.melv)).getExpandableListAdapter();
    }

    private void tick(int group) {
        ((MyExpandableListView) tab.findViewById(R.id.melv)).getChildAt(group).findViewById(R.id.cb_del).performClick();
        idle();
    }

    private static void saveOrder(String time, String... codes) {
        Order order = new Order();
        order.name = "张先生";
        order.phone = "13900000000";
        order.username = USER;
        order.storename = AGENCY;
        order.createtime = time;
        order.save();
        // Each code shares the order's createtime, which is the time the sale tab shows for that
        // order's group.
        for (String code : codes) {
            saveCode(code, "3", time);
        }
    }

    private static void saveReturn(String time, String... codes) {
        ReturnOrder order = new ReturnOrder();
        order.username = USER;
        order.storename = AGENCY;
        order.createtime = time;
        order.save();
        for (String code : codes) {
            // Return codes go under kind 5; a kind-3 code with the same time is left alone by a
            // return delete (see consumerReturnDeleteRemovesOnlyItsOwnCodes).
            saveCode(code, "5", time);
        }
    }

    private static void sold(String... codes) throws Exception {
        // The codes must be in stock before StockOut2 can sell them. Once sold, they can come back
        // in a consumer return upload.
        stockIn(codes);
        call("StockOut2", new JSONObject().put("List",
                new JSONArray().put(new JSONObject().put("ClientTimestamp", T1).put("Data", codes(codes)))));
    }

    @Test
    public void stockInUploadShowsTheResult() throws Exception {
        saveCode(BOX_A, "1", T1);
        saveCode(PIECE_A, "1", T1);
        open(R.id.tab_in);
        assertEquals("1", text(R.id.up_in_box));
        assertEquals("1", text(R.id.up_in_pice));
        click(R.id.in_upload_all);

        Intent result = waitForStart(screen);
        assertEquals(UpLoadSucActivity.class.getName(), result.getComponent().getClassName());
        // params4 carries the kind, "1" here. The message counts both codes (one box and one
        // piece, so 2), and a successful upload clears the local kind-1 rows.
        assertEquals("1", result.getStringExtra("panpass.intent.params4"));
        assertEquals("入库成功，共2个码", result.getStringExtra("Msg"));
        assertTrue(result.getStringExtra("stockid").startsWith("RK"));
        assertEquals(0, StoreInfoUtil.selectStoreInfo("1").size());
        UpLoadSucActivity shown = Robolectric.buildActivity(UpLoadSucActivity.class, result).setup().get();
        assertEquals("进货上传成功", ((TextView) shown.findViewById(R.id.tv_suc_type)).getText().toString());
        assertEquals("箱数：1", ((TextView) shown.findViewById(R.id.tv_suc_box)).getText().toString());
    }

    @Test
    public void serverRefusalIsShownInADialogAndTheCodesStay() throws Exception {
        stockIn(BOX_A);
        saveCode(BOX_A, "1", T1);
        open(R.id.tab_in);
        click(R.id.in_upload_all);
        AlertDialog refusal = waitForAlert();
        // A refused upload keeps its codes and makes the button clickable again, so the clerk can
        // retry.
        assertEquals("以下码已在库存中：" + BOX_A, message(refusal));
        refusal.dismiss();
        assertEquals(1, StoreInfoUtil.selectStoreInfo("1").size());
        assertTrue(tab.findViewById(R.id.in_upload_all).isClickable());

        // With the server down, a dialog still appears, a 上传失败 toast follows, and the code still
        // stays stored.
        serverDown();
        open(R.id.tab_in);
        click(R.id.in_upload_all);
        waitForAlert();
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StoreInfoUtil.selectStoreInfo("1").size());
    }

    @Test
    public void salesRefusedByServerListsEachOrdersError() throws Exception {
        saveOrder(T1, BOX_A);
        open(R.id.tab_sale);
        tick(0);
        click(R.id.in_upload_all);
        // The dialog lists two items per refused order: its time, then the server's error for its
        // codes.
        CharSequence[] items = shadowOf(waitForAlert()).getItems();
        assertEquals("订单时间：" + T1, items[0].toString());
        assertEquals("以下码不在库存中：" + BOX_A, items[1].toString());
        assertEquals(1, new Select().from(Order.class).execute().size());
    }

    @Test
    public void nothingToSendIsRefusedBeforeSending() {
        open(R.id.tab_in);
        click(R.id.in_upload_all);
        // An empty tab is refused by a toast before any request is made. The sale tab has an order
        // but none is ticked, so it asks for a selection instead.
        assertEquals("您尚未添加任何箱码或追溯码", ShadowToast.getTextOfLatestToast());
        saveOrder(T1, BOX_A);
        open(R.id.tab_sale);
        click(R.id.in_upload_all);
        assertEquals("请选中条目", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOneCodeThenAll() throws Exception {
        saveCode(BOX_A, "1", T1);
        saveCode(PIECE_A, "1", T1);
        saveCode(BOX_B, "1", T1);
        open(R.id.tab_in);
        ListView list = (ListView) tab.findViewById(R.id.lv_upload_in_activity);
        // The row view is built straight from the adapter and its delete icon clicked. Row 0 is a
        // box: the count goes from 3 rows to 2 and the box count from 2 to 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_del).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", text(R.id.up_in_box));
        assertEquals(2, StoreInfoUtil.selectStoreInfo("1").size());

        click(R.id.in_delete_all);
        confirm();
        assertEquals(0, StoreInfoUtil.selectStoreInfo("1").size());
        // Deleting everything restarts UploadMainActivity rather than only clearing the list.
        assertEquals(UploadMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returnToSupplierUploadShowsTheResult() throws Exception {
        stockIn(BOX_A, PIECE_A);
        // Only BOX_A is returned out of the two stocked codes, so the message counts 1 code and
        // the stockid starts with TH.
        saveCode(BOX_A, "2", T1);
        open(R.id.tab_return);
        click(R.id.in_upload_all);

        Intent result = waitForStart(screen);
        assertEquals(UpLoadSucActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("2", result.getStringExtra("panpass.intent.params4"));
        assertEquals("退货成功，共1个码", result.getStringExtra("Msg"));
        assertTrue(result.getStringExtra("stockid").startsWith("TH"));
        assertEquals(0, StoreInfoUtil.selectStoreInfo("2").size());
    }

    @Test
    public void stockCheckShowsEachProductsDifference() throws Exception {
        stockIn(BOX_A, BOX_B);
        saveCode(BOX_A, "4", T1);
        saveCode(PIECE_A, "4", T1);
        open(R.id.tab_check);
        click(R.id.in_upload_all);

        Intent result = waitForStart(screen);
        assertEquals(StockSureActivity.class.getName(), result.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<CheckBean> rows = (List<CheckBean>) result.getSerializableExtra("CheckBean");
        assertEquals(2, rows.size());
        // Each row reads stock, checked, difference, where difference is checked minus stock. The
        // first product has BOX_A and BOX_B stocked but only BOX_A checked: 1 − 2 = −1. PIECE_A is
        // checked but never stocked: 1 − 0 = 1.
        assertEquals("2 1 -1", rows.get(0).getStockQty() + " " + rows.get(0).getCheckedQty() + " " + rows.get(0).getDiffCount());
        assertEquals("0 1 1", rows.get(1).getStockQty() + " " + rows.get(1).getCheckedQty() + " " + rows.get(1).getDiffCount());
        StockSureActivity shown = Robolectric.buildActivity(StockSureActivity.class, result).setup().get();
        assertEquals("盘点单号：" + result.getStringExtra("CheckOrderId"),
                ((TextView) shown.findViewById(R.id.tv_result_head)).getText().toString());
        assertEquals(2, ((ListView) shown.findViewById(R.id.lv_result)).getAdapter().getCount());
    }

    @Test
    public void salesUploadSendsOnlyTheTickedOrders() throws Exception {
        stockIn(BOX_A, PIECE_A, BOX_B);
        saveOrder(T1, BOX_A, PIECE_A);
        saveOrder(T2, BOX_B);
        open(R.id.tab_sale);
        // Only the T1 order, holding BOX_A and PIECE_A, is ticked. So one result row reads 1箱1个,
        // the T2 order stays, and so does its single kind-3 code.
        tick(0);
        click(R.id.in_upload_all);

        Intent result = waitForStart(screen);
        assertEquals(UpLoadSalSucActivity.class.getName(), result.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<UpLoadGoods> rows = (List<UpLoadGoods>) result.getSerializableExtra("CheckBean");
        assertEquals(1, rows.size());
        assertEquals("1", result.getStringExtra("box"));
        assertEquals("1", result.getStringExtra("pic"));
        assertEquals("销售成功，共2个码", rows.get(0).getGoodsName());
        assertEquals("1箱1个", rows.get(0).getCount());
        assertTrue(rows.get(0).getExchangeId().startsWith("XS"));
        List<Order> left = new Select().from(Order.class).execute();
        assertEquals(1, left.size());
        assertEquals(T2, left.get(0).getCreatetime());
        assertEquals(1, StoreInfoUtil.selectStoreInfo("3").size());
        UpLoadSalSucActivity shown = Robolectric.buildActivity(UpLoadSalSucActivity.class, result).setup().get();
        assertEquals(1, ((ListView) shown.findViewById(R.id.lv_result)).getAdapter().getCount());
    }

    @Test
    public void salesDeleteCodeTickedAndAll() throws Exception {
        saveOrder(T1, BOX_A, PIECE_A);
        saveOrder(T2, BOX_B);
        saveOrder(T3, BOX_C);
        open(R.id.tab_sale);
        assertEquals(3, orders().getGroupCount());

        // the order goes with its last code
        orders().getChildView(1, 0, true, null, null).findViewById(R.id.img_del).performClick();
        idle();
        assertEquals(2, orders().getGroupCount());
        assertEquals(2, new Select().from(Order.class).execute().size());

        // Ticking group 0 (T1) and deleting leaves only T3 with its code BOX_C.
        tick(0);
        click(R.id.in_delete_all);
        confirm();
        assertEquals(1, orders().getGroupCount());
        assertEquals(T3, ((Map<?, ?>) orders().getGroup(0)).get("time"));
        assertEquals(1, orders().getChildrenCount(0));
        assertEquals(BOX_C, orders().getChild(0, 0));

        saveOrder(T1, BOX_A);
        open(R.id.tab_sale);
        // checked_all ticks every order, so the delete removes every order and every kind-3 code.
        click(R.id.checked_all);
        click(R.id.in_delete_all);
        confirm();
        assertEquals(0, orders().getGroupCount());
        assertEquals(0, StoreInfoUtil.selectStoreInfo("3").size());
    }

    @Test
    public void consumerReturnUploadTakesItsCodesBack() throws Exception {
        sold(BOX_A);
        saveReturn(T1, BOX_A);
        saveReturn(T2, BOX_B);
        open(R.id.tab_sale_return);
        // Only the T1 return, whose BOX_A was sold, is uploaded. The T2 return and its one kind-5
        // code remain.
        tick(0);
        click(R.id.in_upload_all);

        Intent result = waitForStart(screen);
        assertEquals(UpLoadSucActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("5", result.getStringExtra("panpass.intent.params4"));
        assertTrue(result.getStringExtra("stockid").startsWith("TR"));
        assertEquals("1", result.getStringExtra("box"));
        assertEquals(1, new Select().from(ReturnOrder.class).execute().size());
        assertEquals(1, StoreInfoUtil.selectStoreInfo("5").size());
    }

    @Test
    public void consumerReturnDeleteRemovesOnlyItsOwnCodes() throws Exception {
        saveReturn(T1, BOX_A);
        saveCode(BOX_B, "3", T1);
        open(R.id.tab_sale_return);
        tick(0);
        click(R.id.in_delete_all);
        confirm();
        assertEquals(0, new Select().from(ReturnOrder.class).execute().size());
        assertEquals(0, StoreInfoUtil.selectStoreInfo("5").size());
        // The kind-3 code with the same time T1 survives, so the delete goes by kind as well as by
        // time.
        assertEquals(1, StoreInfoUtil.selectStoreInfo("3").size());
    }

    @Test
    public void uploadsWaitForEarlierKinds() throws Exception {
        saveCode(BOX_A, "2", T1);
        saveCode(BOX_B, "1", T1);
        open(R.id.tab_return);
        click(R.id.in_upload_all);
        // A return to supplier is refused while a stock-in code is still stored, and its own code
        // stays.
        assertEquals("您可能还有没上传的进货单，因此导致无法上传退货记录。", message(waitForAlert()));
        assertEquals(1, StoreInfoUtil.selectStoreInfo("2").size());

        StoreInfoUtil.clearStoreInfo("1");
        saveReturn(T2, BOX_C);
        // Once the stock-in is cleared, a stored sale code now blocks the consumer return the same
        // way.
        saveCode(PIECE_A, "3", T3);
        open(R.id.tab_sale_return);
        tick(0);
        click(R.id.in_upload_all);
        assertEquals("您可能还有没上传的销售单，因此导致无法上传消费者退货记录。", message(waitForAlert()));
    }

    /**
     * The web API answers only after the clerk has gone on to another tab. The stock check goes last: its
     * codes stay after it uploads, and would hold back the others.
     */
    @Test
    public void uploadAnsweredAfterLeavingTheTabStillShowsTheResult() throws Exception {
        // kinds[i] is the kind saved for tabs[i]. The stock check is placed last because its codes
        // stay after upload.
        int[] tabs = {R.id.tab_in, R.id.tab_return, R.id.tab_sale, R.id.tab_sale_return, R.id.tab_check};
        String[] kinds = {"1", "2", "3", "5", "4"};
        String answer = new JSONObject().put("State", 1).put("Data", new JSONArray().put(
                new JSONObject().put("State", 1).put("ClientTimestamp", T1).put("Msg", "ok"))).toString();
        // The answer is all ASCII, so answer.length() equals its UTF-8 byte count and
        // Content-Length is right.
        byte[] reply = ("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer)
                .getBytes("UTF-8");
        for (int i = 0; i < tabs.length; i++) {
            boolean orders = kinds[i].equals("3") || kinds[i].equals("5");
            if (kinds[i].equals("3")) {
                saveOrder(T1, BOX_A);
            } else if (kinds[i].equals("5")) {
                saveReturn(T1, BOX_A);
            } else {
                saveCode(BOX_A, kinds[i], T1);
            }
            // Port 0 lets the system pick a free port. The 10 s timeout makes accept() fail
            // instead of hanging if no request comes.
            ServerSocket api = new ServerSocket(0);
            api.setSoTimeout(10000);
            // A fresh server per tab, reached through the server.url property, so each upload's
            // request is accepted here.
            System.setProperty("server.url", "http://127.0.0.1:" + api.getLocalPort());
            open(tabs[i]);
            if (orders) {
                tick(0);
            }
            click(R.id.in_upload_all);
            Socket request = api.accept();
            // The next tab (wrapping from the check back to tab_in) is opened while the request is
            // still unanswered. The reply therefore reaches a fragment that has already been left.
            screen.findViewById(tabs[(i + 1) % tabs.length]).performClick();
            idle();
            request.getOutputStream().write(reply);
            // Shutting the output down marks the end of the reply for the client.
            request.shutdownOutput();
            while (request.getInputStream().read() != -1) {
                // reads the request to its end, so that closing sends no reset
            }
            request.close();
            api.close();
            // Any started activity counts, because each kind leads to its own result screen.
            assertTrue(waitForStart(screen).getComponent() != null);
        }
    }
}
