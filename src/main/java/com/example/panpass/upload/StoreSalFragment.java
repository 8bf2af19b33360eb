/*
 * Lists the current user's locally saved sales orders for the current store, lets the user tick,
 * delete or upload them, and on success clears the uploaded rows and opens a result screen.
 * getItemNum reads Order rows and their StoreInfo codes, grouped by creation time, into mGroups
 * and mChilds, which MyAdapter shows as expandable groups. Each group's "isCheck" value ("1"
 * ticked, "0" not) is the shared state that deleteAll and uploadAll read through selectOrder,
 * clearOrder and clearStoreInfo. uploadData posts the selected orders on a worker thread and
 * returns to the UI thread through runOnUiThread to report the result and delete the uploaded
 * rows.
 */
package com.example.panpass.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.example.panpass.base.BaseFragment;
import com.example.panpass.base.GVariables;
import com.example.panpass.db.model.Order;
import com.example.panpass.db.model.StoreInfo;
import com.example.panpass.entity.UpLoadGoods;
import com.example.panpass.feiheapp.R;
import com.example.panpass.fragmain.UpLoadSalSucActivity;
import com.example.panpass.util.DialogUtil;
import com.example.panpass.util.StoreInfoUtil;
import com.example.panpass.util.ToastUtil;
import com.example.panpass.util.WcfNetUtil;
import com.example.panpass.view.MyExpandableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSalFragment extends BaseFragment {

	SharedPreferences sp;
	private Button uploadAll;
	private Button deleteAll;
	String msgResult;
	private String errmsgResult; // 异常信息
	private ProgressDialog dialog;
	private MyExpandableListView melv;
	private MyAdapter myAdapter;
	private CheckBox checkAll;
	private List<String> countlist;
	private List<String> errmsglist; // 异常信息
	List<String> value;
	/**
	 * Read by getGroupView: while false, each group it binds is reset to "0"; the select-all box
	 * and a tap on a group's checkbox set it.
	 */
	private boolean onCheckedAll; // 全选false
	/**
	 * Read by getGroupView: while true, each group it binds is set to "1"; cleared by unticking
	 * select-all, after a delete, and by a tap on any single group's checkbox.
	 */
	private boolean isCheckedAll; // 全选
	/**
	 * Totals across all groups, rebuilt by getItemNum and the child delete listener, and
	 * recomputed by uploadData for the selected orders only before being passed to
	 * UpLoadSalSucActivity.
	 */
	private int boxsum; // 上传品规箱数
	private int picsum; // 上传品规个数
	/**
	 * Every Order of the current user and store, reloaded from the database before each rebuild.
	 */
	List<Order> orders = new ArrayList<Order>(); // 上传全部商品
	/**
	 * Orders for the ticked groups, filled by selectOrder when upload is tapped and read by
	 * uploadData on its worker thread.
	 */
	List<Order> orderlist = new ArrayList<Order>(); // 上传商品
	List<StoreInfo> codes = new ArrayList<StoreInfo>();
	/**
	 * One code list per group, in the same order as mGroups, so index i of both describes the same
	 * creation time.
	 */
	List<List<String>> mChilds;
	List<StoreInfo> codeList;
	/**
	 * One map per creation time with keys "time", "box", "pic" and "isCheck"; MyAdapter reads this
	 * field directly rather than a copy.
	 */
	List<Map<String, String>> mGroups;
	List<Map<String, String>> mGroups2;
	List<UpLoadGoods> listBean;
	Dialog mydialog;
	// 查询指定创建时间下的详细数据
	public List<StoreInfo> getStoreInfobyCreateTime(String createtime) {
		// Filters on create_time alone, so any StoreInfo row with the same timestamp is returned
		// whatever its user, store or gurid.
		return new Select().from(StoreInfo.class)
				.where("create_time = ?", createtime).execute();
	}

	// 清空指定门店的复核数据
	public static void clearStoreInfo() {
		// Deletes every StoreInfo row whose username is the current user SN and whose storename is
		// the current AgencyId.
		new Delete()
				.from(StoreInfo.class)
				.where("username = ? and storename = ?",
						GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId).execute();
	}

	// 清空指定门店的复核数据
	public static void clearStoreInfo(String gurid) {

		new Delete()
				.from(StoreInfo.class)
				.where("gurid = ? and username = ? and storename = ?", gurid,
						GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId).execute();
	}

	// 查询上传选中过的订单
	public List<Order> selectOrder(List<Map<String, String>> mGroups) {
		// Runs one query per ticked group and concatenates the results, so the list follows group
		// order; with no ticked groups it is empty, which uploadAll treats as nothing selected.
		List<Order> listRes = new ArrayList<Order>();
		for (int i = 0; i < mGroups.size(); i++) {
			// Only the exact string "1" counts as ticked; a missing key or "0" is skipped.
			if ("1".equals(mGroups.get(i).get("isCheck"))) {
				List<Order> res = new Select().from(Order.class)
						.where("username = ? and storename = ? and createtime = ?", 
								GVariables.get_instance().getUserSN(),
								GVariables.get_instance().AgencyId,
								mGroups.get(i).get("time")).execute();
				listRes.addAll(res);
			}
		}
		return listRes;
	}

	// 清空指定创建时间下的复核数据
	public static void clearStoreInfo(List<Map<String, String>> mGroups) {
		for (int i = 0; i < mGroups.size(); i++) {
			// Only ticked groups are affected; the timestamp comes from the group's "time" key, so
			// every StoreInfo row saved at that moment for this user and store is matched.
			if ("1".equals(mGroups.get(i).get("isCheck"))) {
				// 删除创建时间下的复核数据
				new Delete()
						.from(StoreInfo.class)
						.where("gurid = ? and username = ? and storename = ? and create_time = ?", 
								3,
								GVariables.get_instance().getUserSN(),
								GVariables.get_instance().AgencyId,
								mGroups.get(i).get("time")).execute();
			}
		}
	}

	// 删除复核商品
	public List<StoreInfo> delStoreInfobycode(String code) {
		// Matches by code and gurid "3" across all users and stores, so every row holding that
		// code is removed.
		return new Delete()
				.from(StoreInfo.class)
				.where("code = ? and gurid = ?",
						code, "3").execute();
	}

	// 查询复核商品
	public List<StoreInfo> getStoreInfobycode(String code) {
		// Used by the child delete handler to find the creation time of a code before it is
		// deleted.
		return new Select()
				.from(StoreInfo.class)
				.where("code = ? and gurid = ?",
						code, "3").execute();
	}

	// 删除指定创建时间的订单
	public List<Order> delOrderbytime(String time) {
		// Removes every Order with this createtime regardless of user or store.
		return new Delete().from(Order.class).where("createtime = ?",
				time).execute();
	}

	// 清空指定创建时间的数据
	public static void clearOrder(List<Map<String, String>> mGroups) {
		for (int i = 0; i < mGroups.size(); i++) {
			// Mirrors clearStoreInfo(List) so that a group's order and its codes are deleted
			// together.
			if ("1".equals(mGroups.get(i).get("isCheck"))) {
				new Delete()
						.from(Order.class)
						.where("username = ? and storename = ? and createtime = ?",
								GVariables.get_instance().getUserSN(),
								GVariables.get_instance().AgencyId,
								mGroups.get(i).get("time")).execute();
			}
		}
	}

	// 清除指定创建时间的订单
	public static void clearOrderbyTime(List<String> success) {
		// Takes raw timestamps rather than groups; used after a successful upload with the
		// timestamps the server reported for each entry.
		for (int i = 0; i < success.size(); i++) {
			new Delete()
					.from(Order.class)
					.where("username = ? and storename = ? and createtime = ?",
							GVariables.get_instance().getUserSN(),
							GVariables.get_instance().AgencyId, success.get(i))
					.execute();
		}
	}

	/**
	 * Counterpart of clearOrderbyTime for the StoreInfo rows at the same timestamps.
	 */
	public static void clearStoreInfobyTime(List<String> success) {
		for (int i = 0; i < success.size(); i++) {
			new Delete()
					.from(StoreInfo.class)
					.where("username = ? and storename = ? and create_time = ?",
							GVariables.get_instance().getUserSN(),
							GVariables.get_instance().AgencyId, success.get(i))
					.execute();
		}
	}

	// 清空指定门店的订单数据
	public static void clearOrder() {
		// Deletes every Order for the current user and store, whatever its creation time.
		new Delete().from(Order.class)
				.where("username = ? and storename = ?",
						GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the private "shangchuan" preferences file and keeps an editor on it as fields.
		mySharedPreferences = getActivity().getSharedPreferences("shangchuan",
				Activity.MODE_PRIVATE);
		editor = mySharedPreferences.edit();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here picks up rows saved or removed while the fragment was hidden; getItemNum
		// resets every group's "isCheck" to "0", so earlier ticks are dropped.
		orders = new Select().from(Order.class)
				.where("username = ? and storename = ?",
						GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId).execute();
		codes = StoreInfoUtil.selectStoreInfo("3");
		getItemNum();
		// myAdapter is already set because Android runs onCreateView before onResume.
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(),
				R.layout.fragment_sale, null);
		sp = getActivity().getSharedPreferences("preferences",
				Activity.MODE_PRIVATE);
		// 全选
		checkAll = (CheckBox) layout.findViewById(R.id.checked_all);
		checkAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The box's state after the click decides which way both flags move; redrawing
				// then lets getGroupView push the new state into every group's "isCheck".
				if (checkAll.isChecked()) {
					onCheckedAll = true;
					isCheckedAll = true;
					myAdapter.notifyDataSetChanged();
				} else if (!checkAll.isChecked()) {

					onCheckedAll = false;
					isCheckedAll = false;
					myAdapter.notifyDataSetChanged();
				}
			}
		});

		deleteAll = (Button) layout.findViewById(R.id.in_delete_all);
		deleteAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The confirmation only appears when StoreInfoUtil.selectStoreInfo("3") returns
				// rows; otherwise the tap does nothing.
				if (StoreInfoUtil.selectStoreInfo("3").size() > 0) {
					new AlertDialog.Builder(getActivity())
							.setTitle("确认删除吗?")
							.setPositiveButton("取消", null)
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// The delete runs from the button labelled confirm,
											// which is registered as the negative button; the
											// positive button labelled cancel has no listener.
											clearOrder(mGroups);
											// Orders are deleted before their codes, both limited
											// to the ticked groups; getItemNum then rebuilds the
											// lists from what is left.
											clearStoreInfo(mGroups);
											getItemNum();
											checkAll.setChecked(false);
											isCheckedAll = false;
											onCheckedAll = false;
											myAdapter.notifyDataSetChanged();
										}
									}).show();
				}

			}
		});

		// 全部上传
		uploadAll = (Button) layout.findViewById(R.id.in_upload_all);
		uploadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Resolves the ticked groups to Order rows now, so the worker thread later reads a
				// fixed list.
				orderlist = selectOrder(mGroups);
				if (orderlist.size() > 0) {
					// Upload is refused while StoreInfoUtil.selectStoreInfo("1") or ("4") still
					// returns rows; the messages name pending purchase and stock-count records as
					// the reason.
					if (StoreInfoUtil.selectStoreInfo("1").size() > 0) {
						new AlertDialog.Builder(getActivity())
								.setTitle("提示信息")
								.setMessage("您可能还有没上传的进货单，因此导致无法上传销售记录。")
								.setPositiveButton("确定", null).show();

					} else if (StoreInfoUtil.selectStoreInfo("4").size() > 0) {
						new AlertDialog.Builder(getActivity())
								.setTitle("提示信息")
								.setMessage("您可能还有没上传的盘点单，因此导致无法上传销售记录。")
								.setPositiveButton("确定", null).show();
					} else {
						mydialog = DialogUtil.buidDialog(dialog, "", "正在上传…请稍等");
						mydialog.show();
						// Blocks a second upload until an error path sets the button clickable
						// again; on success the activity is finished instead.
						uploadAll.setClickable(false);
						uploadData();
					}

				} else {

					ToastUtil.showShort(getActivity(), "请选中条目");
				}

			}
		});
		// The ProgressDialog is created here and handed to DialogUtil.buidDialog when an upload
		// starts.
		dialog = new ProgressDialog(getActivity());

		melv = (MyExpandableListView) layout.findViewById(R.id.melv);

		// Runs before the adapter exists, so the null check at the end of getItemNum skips the
		// adapter update on this first call.
		getItemNum();

		// The adapter receives the mChilds list built by the call just above.
		myAdapter = new MyAdapter(mChilds);
		melv.setAdapter(myAdapter);

		return layout;

	}

	// 有数量显示
	public void getItemNum() {

		// The same query as onResume; each Order gives one group keyed by its creation time.
		orders = new Select().from(Order.class)
				.where("username = ? and storename = ?",
						GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId).execute();
		codes = StoreInfoUtil.selectStoreInfo("3");

		// 组
		mGroups = new ArrayList<Map<String, String>>();
		// 组下面的子
		mChilds = new ArrayList<List<String>>();

		boxsum = 0;
		picsum = 0;

		// One group per order: its codes become the children, and each code is counted as a box if
		// exactly 18 characters long, otherwise as a piece; for example, codes of 18, 18 and 20
		// characters give box "2" and pic "1".
		for (int n = 0; n < orders.size(); n++) {
			int box = 0;
			int pic = 0;

			Order entity = orders.get(n);
			// 装子对应值的集合
			value = new ArrayList<String>();
			// 存的父亲的内容字典集合
			item = new HashMap<String, String>();
			// 组
			item.put("time", entity.getCreatetime());

			// Codes are matched by creation time alone, so each group's children are all StoreInfo
			// rows sharing the order's timestamp.
			codeList = getStoreInfobyCreateTime(entity.getCreatetime());
			for (StoreInfo info : codeList) {
				value.add(info.getCode());
				if (info.getCode().length() == 18) {
					box++;
					boxsum++;
				} else {
					pic++;
					picsum++;
				}
			}

			item.put("box", String.valueOf(box));
			// Every rebuild starts with every group unticked.
			item.put("isCheck", "0");
			item.put("pic", String.valueOf(pic));
			mGroups.add(item);
			mChilds.add(value);
		}
		// The adapter keeps its own reference to the child lists and only reads group data from
		// the fragment, so the new child list is passed in here to keep both in step.
		if (myAdapter != null) {
			myAdapter.mChilds = mChilds;
		}
	}

	Map<String, String> item;

	/**
	 * View cache for a child row: label, code text and delete icon.
	 */
	class Holder {

		TextView tv_title;
		TextView tv_value;
		ImageView img_del;

	}

	JSONObject info;

	String json;
	List<String> list;
	List<String> timelist = new ArrayList<String>();

	private SharedPreferences mySharedPreferences;

	private SharedPreferences.Editor editor;

	private TextView up_in_box;

	private TextView up_in_pice;

	// 上传数据
	private void uploadData() {
		final Activity activity = getActivity();

		// Network and database work run on a plain worker thread; every UI change goes through
		// activity.runOnUiThread, using the activity captured before the thread started.
		new Thread() {

			@Override
			public void run() {
				try {

					String path1 = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/StockOut2.do";
					JSONArray entityList = new JSONArray();
					Log.i("DD====================reorderlist", orderlist.toString());

					countlist = new ArrayList<String>();
					errmsglist = new ArrayList<String>();
					boxsum = 0;
					picsum = 0;
					// Builds one JSON entry per selected order with consumer and baby fields plus
					// a Data array of GoodsCode objects, one for each code at that order's
					// creation time.
					for (int n = 0; n < orderlist.size(); n++) {
						Order entity = orderlist.get(n);
						 int boxs=0;
						 int pics=0;
						 JSONObject js = new JSONObject();
						codeList = getStoreInfobyCreateTime(
								entity.getCreatetime());
						js.put("ConsumerName", entity.getName());
						js.put("MobilePhone", entity.getPhone());
						js.put("Gender", "");// 性别
						js.put("FamilyRole", entity.getRelationship());// 关系
						js.put("BName", entity.getName());
						js.put("ClientTimestamp", entity.getCreatetime());
						js.put("BGender", entity.getBbgender());
						js.put("BBirthDay", entity.getBbir());
						js.put("DueDate", entity.getEdd());

						JSONArray ja = new JSONArray();
						for (int j = 0; codeList != null && j < codeList.size(); j++) {
							JSONObject jo = new JSONObject();
							jo.put("GoodsCode", codeList.get(j).getCode());
							ja.put(jo);
							if(codeList.get(j).getCode().length()==18){
								boxs=boxs+1;
							}else{
								pics=pics+1;
							}
						}
						// Stores a "N箱M个" label per order, in request order, so that response
						// entry i can later be paired with the count of request entry i.
						countlist.add(boxs+"箱"+pics+"个");
						boxsum += boxs;
						picsum += pics;
						js.put("Data", ja);
						entityList.put(js);
					}
					JSONObject postData = new JSONObject();
					JSONObject pra = new JSONObject();
					pra.put("SessionId", GVariables.getInstance().getSessionId());
					pra.put("StoreId", GVariables.getInstance().mStoreId);
					pra.put("OutClass", "1");
					pra.put("List", entityList);
					// The inner object is serialized to a string and stored under "parameters", so
					// the body carries JSON text nested inside JSON.
					postData.put("parameters", pra.toString());
					json = WcfNetUtil.mpost(path1, postData.toString());
					// A reply that is not valid JSON, or that has no "Data" array, throws here and
					// ends in the catch block below.
					info = new JSONObject(json);

					// 异常信息返回结果
					int state = info.optInt("State");
					JSONArray data = info.getJSONArray("Data");
					listBean = new ArrayList<UpLoadGoods>();
					// Each response entry becomes an UpLoadGoods bean; msgResult ends up holding
					// the Msg of the last entry.
					for (int i = 0; i < data.length(); i++) {
						mGroups2 = new ArrayList<Map<String, String>>();
						UpLoadGoods bean = new UpLoadGoods();
						JSONObject goods = data.getJSONObject(i);
						msgResult = goods.optString("Msg");
						bean.setGoodsName(goods.optString("Msg"));
						bean.setCount(countlist.get(i));
						bean.setHasErrorCode(goods.optBoolean("HasErrorCode"));
						bean.setDate(goods.optString("StockDate"));
						bean.setErrMsg(goods.optString("ErrorCodeMsg"));
						bean.setExchangeId(goods.optString("StockId"));
						bean.setExchangeName(GVariables.getInstance().getUserSN());
						bean.setStoreName(GVariables.getInstance().getAgencyId());
						listBean.add(bean);

						// Only entries whose State is 1 or 3 have their ClientTimestamp kept for
						// deleting the local rows after a successful upload.
						if (goods.optInt("State") == 1
								|| goods.optInt("State") == 3) {

							timelist.add(goods.optString("ClientTimestamp"));

						}
						// Two rows per entry, its timestamp and its error text, so two entries
						// give a four-line list in the error dialog.
						errmsglist.add("订单时间："
								+ goods.optString("ClientTimestamp"));
						errmsglist
								.add(goods.optString("ErrorCodeMsg"));
					}

					// The top-level State decides the branch: anything but 1 shows the collected
					// messages and keeps all local data.
					if (state != 1) {

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The list dialog shows each line from errmsglist; the button is
								// re-enabled both here and when the dialog is confirmed.
								String[] goodsname = errmsglist
										.toArray(new String[errmsglist.size()]);
								ToastUtil.showShort(activity, msgResult);
								new AlertDialog.Builder(activity)
										.setTitle("提示")
										.setItems(goodsname, null)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {

														uploadAll
																.setClickable(true);
													}
												}).create().show();
								dialog.dismiss();
								uploadAll.setClickable(true);
							}
						});

					} else {

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								ToastUtil.showShort(activity, "上传成功");

								// 上传成功，清除数据库
								 clearOrderbyTime(timelist);
								 clearStoreInfobyTime(timelist);
								Log.e("SS=============", timelist.toString());
								// Passes the mode "3", the box and piece totals, the last Msg and
								// the result beans, which works because listBean is an ArrayList
								// and so Serializable.
								Intent intent = new Intent(activity,
										UpLoadSalSucActivity.class);
								intent.putExtra("panpass.intent.params4",
										"3");
								intent.putExtra("box", "" + boxsum);
								intent.putExtra("pic", "" + picsum);
								intent.putExtra("Msg", msgResult);
								intent.putExtra("fromwhere", "1");
								intent.putExtra("CheckBean", (Serializable) listBean);
								activity.startActivity(intent);
								
								mydialog.dismiss();
								// Finishing the host activity ends this screen, so the list is not
								// rebuilt after a successful upload.
								activity.finish();// 关闭整个activity

							}
						});
					}

				} catch (Exception e) {
					// Catches any failure in the thread, including network errors, bad JSON and a
					// response with more entries than were sent.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							dialog.dismiss();
							// Shows the Msg of the parsed reply if parsing got that far, otherwise
							// an empty message.
							new AlertDialog.Builder(activity)
									.setTitle("提示").setMessage(info != null ? info.optString("Msg") : "")
									.setCancelable(true)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											uploadAll.setClickable(true);

										}
									}).create().show();
							uploadAll.setClickable(true);
						}
					});
				}
			};
		}.start();
	}

	// 分组条目
	class ViewHolder {

		/**
		 * View cache for a group row: arrow, creation time, box and piece counts, and checkbox.
		 */
		ImageView iv_next;
		TextView up_in_savatime;
		TextView up_in_box;
		TextView up_in_pice;
		CheckBox cb_del;

	}

	// ExpandableListView的适配器对象
	public class MyAdapter extends BaseExpandableListAdapter {
		/**
		 * Shadows the fragment's field; getItemNum and the child delete handler replace this list,
		 * while group data is always read from the fragment's mGroups.
		 */
		private List<List<String>> mChilds;

		public MyAdapter(List<List<String>> mChitem) {
			mChilds = mChitem;
		}

		@Override
		public int getGroupCount() {
			// Read from the fragment field, so any rebuild of mGroups is seen on the next refresh.
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Relies on mChilds having one entry per group at the same index.
			return mChilds.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChilds.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View vi = convertView;
			final ViewHolder holder;

			if (convertView == null) {
				// Row views are reused through the tag, so each bind must set every field again,
				// including the checkbox state.
				vi = getActivity().getLayoutInflater().inflate(
						R.layout.item_sale_count, null,
						false);
				holder = new ViewHolder();
				holder.iv_next = (ImageView) vi.findViewById(R.id.iv_next);
				holder.up_in_savatime = (TextView) vi
						.findViewById(R.id.up_in_savatime);
				holder.up_in_box = (TextView) vi.findViewById(R.id.up_in_box);
				holder.up_in_pice = (TextView) vi.findViewById(R.id.up_in_pice);
				holder.cb_del = (CheckBox) vi.findViewById(R.id.cb_del);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			// 转图
			if (isExpanded) {// true is Expanded or false is not isExpanded
				// An expanded group shows the arrow bitmap rotated by 90 degrees through a Matrix;
				// a collapsed one shows the drawable unrotated.
				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.next);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
						mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
				holder.iv_next.setImageBitmap(mBitmap);
			} else {
				holder.iv_next.setImageResource(R.drawable.next);

			}

			holder.up_in_savatime.setText(mGroups.get(groupPosition).get(
					"time"));
			holder.up_in_box.setText(mGroups.get(groupPosition).get("box"));
			holder.up_in_pice.setText(mGroups.get(groupPosition).get("pic"));

			// 全否
			if (!onCheckedAll) {
				holder.cb_del.setChecked(false);
				mGroups.get(groupPosition).put("isCheck", "0");
				holder.cb_del.toggle();
				notifyDataSetChanged();
			}
			if (isCheckedAll) {

				holder.cb_del.setChecked(true);
				mGroups.get(groupPosition).put("isCheck", "1");
				holder.cb_del.toggle();
				notifyDataSetChanged();

			}
			// Whatever the flags did above, the checkbox finally mirrors the group's "isCheck"
			// value: "0" is unticked, anything else ticked.
			holder.cb_del.setChecked(mGroups.get(groupPosition).get("isCheck")
					.equals("0") ? false : true);

			holder.cb_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A tap on a single checkbox drops select-all mode and stores the box's state
					// in that group's "isCheck", which is what selectOrder and the clear methods
					// read.
					isCheckedAll = false;
					onCheckedAll = true;
					mGroups.get(groupPosition).put(
							"isCheck",
							holder.cb_del.isChecked() ? "1" : "0");
					holder.cb_del.toggle();
					notifyDataSetChanged();

				}
			});

			return vi;
		}

		public void checkAll() {
			ViewHolder holder = new ViewHolder();
			for (int i = 0; i < mGroups.size(); i++) {
				mGroups.get(i).put("isCheck", "1");
			}
			holder.cb_del.toggle();
			notifyDataSetChanged();
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			final Holder holder;

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_sale_detail_value, null,
						false);
				holder = new Holder();
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_value = (TextView) convertView
						.findViewById(R.id.tv_value);
				holder.img_del = (ImageView) convertView
						.findViewById(R.id.img_del);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The label follows the same 18-character rule used for counting: 18 characters shows
			// the box-code label, any other length the traceability-code label.
			holder.tv_title.setText(mChilds.get(groupPosition)
					.get(childPosition).length() == 18 ? "箱码:" : "追溯码:");

			holder.tv_value.setText(mChilds.get(groupPosition).get(
					childPosition));

			holder.img_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Finds the code's creation time from the first matching row; if that
					// timestamp has only one StoreInfo row left, the order at that time is deleted
					// as well, so removing the last code also removes its group.
					String cr_time = getStoreInfobycode(
							mChilds.get(groupPosition).get(childPosition))
							.get(0).getCreate_time();
					if (getStoreInfobyCreateTime(cr_time).size() == 1) {
						delOrderbytime(cr_time);
					}

					delStoreInfobycode(mChilds.get(groupPosition).get(
							childPosition));

					// Repeats the rebuild from getItemNum; inside the adapter mChilds names the
					// adapter's own field, so assigning it here updates the adapter directly.
					orders = new Select().from(Order.class)
							.where("username = ? and storename = ?",
									GVariables.get_instance().getUserSN(),
									GVariables.get_instance().AgencyId).execute();
					codes = StoreInfoUtil.selectStoreInfo("3");

					// 组
					mGroups = new ArrayList<Map<String, String>>();
					// 组下面的子
					mChilds = new ArrayList<List<String>>();
					
					boxsum = 0;
					picsum = 0;

					for (int n = 0; n < orders.size(); n++) {
						int box = 0;
						int pic = 0;

						Order entity = orders.get(n);
						// 装子对应值的集合
						List<String> value = new ArrayList<String>();
						// 存的父亲的内容字典集合
						Map<String, String> item = new HashMap<String, String>();

						// 组
						item.put("time", entity.getCreatetime());
						
						codeList = getStoreInfobyCreateTime(entity
								.getCreatetime());

						for (StoreInfo info : codeList) {
							value.add(info.getCode());
							if (info.getCode().length() == 18) {
								box++;
								boxsum++;
							} else {
								pic++;
								picsum++;
							}
						}
						
						item.put("box", String.valueOf(box));
						// Rebuilding after a delete clears every group's tick, not just the
						// affected group's.
						item.put("isCheck", "0");
						item.put("pic", String.valueOf(pic));
						mGroups.add(item);
						mChilds.add(value);
					}

					myAdapter.notifyDataSetChanged();

				}
			});

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable; only the delete icon on each row responds to taps.
			return false;
		}

	}

}
