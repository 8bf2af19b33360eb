/*
 * Shows the current user's saved return orders for the current store as an expandable list and
 * lets the user delete or upload the ticked groups. Each group is one ReturnOrder, keyed by its
 * creation time, and its children are the scanned codes. getItemNum reads ReturnOrder and
 * StoreInfo rows through ActiveAndroid into the shared mGroups and mChilds lists, which MyAdapter
 * renders; the delete actions rebuild those lists and refresh the adapter. Upload posts the
 * selected orders' codes as JSON on a worker thread. On success it deletes them locally and opens
 * UpLoadSucActivity, and all view work is posted back to the UI thread.
 */
package com.example.panpass.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.example.panpass.db.model.ReturnOrder;
import com.example.panpass.db.model.StoreInfo;
import com.example.panpass.entity.UpLoadGoods;
import com.example.panpass.feiheapp.R;
import com.example.panpass.fragmain.UpLoadSucActivity;
import com.example.panpass.util.DialogUtil;
import com.example.panpass.util.StoreInfoUtil;
import com.example.panpass.util.ToastUtil;
import com.example.panpass.util.WcfNetUtil;
import com.example.panpass.view.MyExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSalRenFragment extends BaseFragment {
	
	private CheckBox checkAll;
	private MyExpandableListView melv;
	/**
	 * When true, every group view drawn marks its group ticked; the check-all box sets it, and any
	 * single checkbox click clears it.
	 */
	private boolean isCheckedAll;
	/**
	 * When false, every group view drawn marks its group unticked; a single checkbox click sets it
	 * true so individual ticks survive the redraws that follow.
	 */
	private boolean onCheckedAll;
	
	/**
	 * All ReturnOrder rows for the current user and store, reloaded by getItemNum and by the child
	 * delete handler.
	 */
	List<ReturnOrder> orders = new ArrayList<ReturnOrder>();
	List<StoreInfo> codes = new ArrayList<StoreInfo>();
	/**
	 * Scratch list reused by getItemNum and by the upload thread for the StoreInfo rows of one
	 * creation time.
	 */
	List<StoreInfo> codeList;
	
	/**
	 * One map per group with keys "time" (the order's creation time, also the key for deleting and
	 * uploading), "box", "pic" and "isCheck" ("1" ticked, "0" not).
	 */
	List<Map<String, String>> mGroups;
	/**
	 * Codes per group, index-aligned with mGroups.
	 */
	List<List<String>> mChilds;
	private MyAdapter myAdapter;

	private Button deleteAll;
	private Button uploadAll;
	
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * Totals of 18-character codes and of all other codes; getItemNum counts every listed group,
	 * while uploadData recounts only the uploaded ones before they are passed to the success
	 * screen.
	 */
	private int boxsum;
	private int picsum;
	private ProgressDialog dialog;
	List<UpLoadGoods> listBean; //上传单品集合
	private  TextView up_in_box;
	private  TextView up_in_pice;
	SharedPreferences  mySharedPreferences;
	/**
	 * ReturnOrder rows of the ticked groups, captured when upload is pressed and read by the
	 * worker thread.
	 */
	List<ReturnOrder> reorderlist = new ArrayList<ReturnOrder>();
	 Dialog mydialog;
	String errmsgResult;
	/**
	 * Kept as fields rather than locals so the UI-thread runnables posted from the worker can read
	 * them; info stays null if the response never parses, which the failure dialog checks.
	 */
	JSONObject info;
	String msgResult;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns StoreInfo rows with the given creation time across every gurid, which is how a
	 * group's children are found.
	 */
	public  List<StoreInfo>  getStoreInfobyCreateTime(String createTime){
		return  new Select().from(StoreInfo.class).where("create_time = ?",
				createTime).execute();
	}
	/**
	 * Deletes every StoreInfo row with this code and gurid "5", with no user or store filter.
	 */
	public  List<StoreInfo>  delStoreInfobycode(String code){
		return  new Delete().from(StoreInfo.class).where(
				"code = ? and gurid = ?",code, "5").execute();
	}
	/**
	 * Deletes every ReturnOrder with this creation time, with no user or store filter.
	 */
	public  List<ReturnOrder>  delReturnOrderbytime(String createtime){
		return  new Delete().from(ReturnOrder.class).where("createtime = ?",createtime).execute();
	}
	/**
	 * Looks up StoreInfo rows by code with gurid "5"; the child delete handler reads the first
	 * result's creation time.
	 */
	public  List<StoreInfo>  getStoreInfobycode(String code){
		return  new Select().from(StoreInfo.class).where(
				"code = ? and gurid = ?",
				code, "5").execute();
	}
	/**
	 * 删除商品
	 */
	public static void clearStoreInfo() {
		// Removes rows of every gurid, matching username to getUserSN and storename to AgencyId.
		new Delete().from(StoreInfo.class).where(
				"username = ? and storename = ?",
				GVariables.get_instance().getUserSN(),
				GVariables.get_instance().AgencyId).execute();
	}

	/**
	 * Deletes every StoreInfo row regardless of user, store or gurid.
	 */
	public static void clearCode() {
		new Delete().from(StoreInfo.class).execute();
	}
	/**
	 * Same as the no-argument form but limited to one gurid.
	 */
	public static void clearStoreInfo(String gurid) {
		new Delete().from(StoreInfo.class).where(
				"gurid = ? and username = ? and storename = ?",
				gurid,
				GVariables.get_instance().getUserSN(),
				GVariables.get_instance().AgencyId).execute();
	}

	/**
	 * Deletes gurid 5 StoreInfo rows of the current user and store whose create_time matches a
	 * group whose isCheck is "1"; unticked groups are skipped.
	 */
	public static void clearStoreInfo(List<Map<String, String>> mGroups2) {
		for (int i = 0; i < mGroups2.size(); i++) {
			if ("1".equals(mGroups2.get(i).get("isCheck"))) {
				new Delete().from(StoreInfo.class).where(
						"gurid = ? and username = ? and storename = ? and create_time = ?",
						5,
						GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId,
						mGroups2.get(i).get("time")).execute();
			}
		}
	}
	public  List<StoreInfo>  selectStoreInfo(List<Map<String, String>> mGroups2){
		List<StoreInfo>  listRes = new ArrayList<StoreInfo>();
		for(int i=0;i<mGroups2.size();i++){
			if ("1".equals(mGroups2.get(i).get("isCheck"))) {
				List<StoreInfo>  res = new Select().from(StoreInfo.class).where(
						"gurid = ? and username = ? and storename = ? and create_time = ?",
						3,GVariables.get_instance().getUserSN(),
						GVariables.get_instance().AgencyId,
						mGroups2.get(i).get("time")).execute();
				listRes.addAll(res);
			}
		}
		return  listRes;
	}
	/**
	 * Collects the ReturnOrder rows of ticked groups for the current user and store; an empty
	 * result means nothing is ticked, which the upload button reports with a toast.
	 */
	public  List<ReturnOrder>  selectReturnOrder(List<Map<String, String>> mGroups2){
		List<ReturnOrder>  listRes = new ArrayList<ReturnOrder>();
		for(int i=0;i<mGroups2.size();i++){
			if ("1".equals(mGroups2.get(i).get("isCheck"))) {
				List<ReturnOrder>  res = new Select().from(ReturnOrder.class).where(
						"username = ? and storename = ? and createtime = ?",
						GVariables.get_instance().getUserSN(), GVariables.get_instance().AgencyId,   mGroups2.get(i).get("time")).execute();
				listRes.addAll(res);
			}
		}
		return  listRes;
	}
	/**
	 * Deletes the ticked groups' ReturnOrder rows, matching on creation time for the current user
	 * and store.
	 */
	public static void clearOrder(List<Map<String, String>> mGroups2) {
		for (int i = 0; i < mGroups2.size(); i++) {
			if ("1".equals(mGroups2.get(i).get("isCheck"))) {
				new Delete().from(ReturnOrder.class).where(
						"username = ? and storename = ? and createtime = ?",
						GVariables.get_instance().getUserSN(), GVariables.get_instance().AgencyId,   mGroups2.get(i).get("time")).execute();
			}
		}
	}

	/**
	 * Deletes all of the current user's ReturnOrder rows in the current store.
	 */
	public static void clearOrder() {
		new Delete().from(ReturnOrder.class).where(
				"username = ? and storename = ?",
				GVariables.get_instance().getUserSN(),
				GVariables.get_instance().AgencyId).execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the lists so rows saved or deleted elsewhere show up; myAdapter exists here
		// because onCreateView runs before onResume.
		getItemNum();
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) View.inflate(getActivity(),
				R.layout.fragment_sale, null);
		sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		checkAll = (CheckBox) layout.findViewById(R.id.checked_all);
		checkAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both flags follow the box, so on the next draw every group becomes ticked, or
				// every group unticked.
				if(checkAll.isChecked()){
					onCheckedAll = true;
					isCheckedAll = true;
					myAdapter.notifyDataSetChanged();
					
				}
				else if(!checkAll.isChecked()){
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
				
				// The delete action sits on the negative-slot button labelled 确定; the positive
				// slot, labelled 取消, only closes the dialog.
				new AlertDialog.Builder(getActivity())
						.setTitle("确认删除吗?")
						.setPositiveButton(
								"取消", null)
						.setNegativeButton(
								"确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Rows are removed by the ticked groups' creation times
										// before getItemNum rebuilds the lists, which resets every
										// isCheck to "0"; the check-all state is cleared to match.
										clearOrder(mGroups);
										clearStoreInfo(mGroups);
										getItemNum();
										checkAll.setChecked(false);
										isCheckedAll = false;
										onCheckedAll = false;
										myAdapter.notifyDataSetChanged();
									}
								}).show();

			}
		});

		uploadAll = (Button)layout.findViewById(R.id.in_upload_all);
		uploadAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticked groups are resolved to ReturnOrder rows here, on the UI thread, before
				// the worker starts.
				reorderlist =  selectReturnOrder(mGroups);
				 if(reorderlist.size()>0){
			         // Upload is refused while any StoreInfo row with gurid "1", "4" or "3"
			         // exists, checked in that order so only the first hit's alert appears.
			         if (StoreInfoUtil.selectStoreInfo("1").size() > 0) {
						new AlertDialog.Builder(getActivity())
						.setTitle("提示信息")
						.setMessage("您可能还有没上传的进货单，因此导致无法上传消费者退货记录。")
						.setPositiveButton("确定", null)
						.show();
					} else if (StoreInfoUtil.selectStoreInfo("4").size() > 0) {
						new AlertDialog.Builder(getActivity())
						.setTitle("提示信息")
						.setMessage("您可能还有没上传的盘点单，因此导致无法上传消费者退货记录。")
						.setPositiveButton("确定", null)
						.show();
					} else if (StoreInfoUtil.selectStoreInfo("3").size() > 0) {
						new AlertDialog.Builder(getActivity())
						.setTitle("提示信息")
						.setMessage("您可能还有没上传的销售单，因此导致无法上传消费者退货记录。")
						.setPositiveButton("确定", null)
						.show();
					} else {
						mydialog =DialogUtil.buidDialog(dialog, "", "正在上传…请稍等");
						mydialog.show();
						// The button stays unclickable until a failure path re-enables it; on
						// success the activity finishes instead.
						uploadAll.setClickable(false);
						uploadData();
				   }
				}else{
					ToastUtil.showShort(getActivity(), "请选中条目");
				}
			}
		});
		dialog = new ProgressDialog(getActivity());
		melv = (MyExpandableListView)layout.findViewById(R.id.melv);
		// getItemNum runs before the adapter exists, so the adapter gets mChilds through its
		// constructor rather than through the sync at the end of getItemNum.
		getItemNum();
		myAdapter = new MyAdapter(mChilds);
		melv.setAdapter(myAdapter);
		return layout;
	}

	/**
	 * Rebuilds mGroups and mChilds from the database: one group per ReturnOrder of the current
	 * user and store, whose children are the codes of all StoreInfo rows sharing its creation
	 * time. A code of exactly 18 characters counts as a box and any other length as a piece; codes
	 * of lengths 18, 18 and 20 give box "2" and pic "1". Every group starts unticked, so
	 * selections are lost on each rebuild.
	 */
	public void getItemNum(){
		orders = new Select().from(ReturnOrder.class).where(
				"username = ? and storename = ?",
				GVariables.get_instance().getUserSN(), 
				GVariables.get_instance().AgencyId).execute();
		codes = StoreInfoUtil.selectStoreInfo("5");
		mGroups = new ArrayList<Map<String,String>>();
		mChilds = new ArrayList<List<String>>();
		boxsum = 0;
		picsum = 0;
		for(int n = 0;n<orders.size();n++){
			int box = 0;
			int pic = 0;
			ReturnOrder entity =  orders.get(n);
			List<String> value = new ArrayList<String>();
			Map<String, String> item = new HashMap<String, String>();
			item.put("time", entity.getCreatetime());
			codeList = getStoreInfobyCreateTime(entity.getCreatetime());
			for(StoreInfo info : codeList){
				value.add(info.getCode());
				if(info.getCode().length()==18){
					box++;
					boxsum++;
				}else{
					pic++;
					picsum++;
				}
			}
			item.put("box", String.valueOf(box));
			item.put("isCheck", "0");
			item.put("pic", String.valueOf(pic));
			mGroups.add(item);
			mChilds.add(value);
		}
		// keep the adapter's children in step with the rebuilt groups
		if (myAdapter != null) {
			myAdapter.mChilds = mChilds;
		}
	}
	
	/**
	 * Posts the codes of the orders in reorderlist from a background thread and reports the result
	 * back on the UI thread.
	 */
	private void uploadData() {
		// Captured on the UI thread so the worker never calls getActivity() itself.
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				try {
					String path1 = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/StockAddForSaleReturn.do";
					JSONObject js = new JSONObject();
					js.put("SessionId", GVariables.getInstance().getSessionId());
					js.put("StoreId", GVariables.getInstance().mStoreId);
					js.put("AddClass", "2");
					// The body holds one object per order, each with a Data array of GoodsCode
					// entries:
					// {"SessionId":..,"StoreId":..,"AddClass":"2","List":[{"Data":[{"GoodsCode":..}]}]}.
					JSONArray joa = new JSONArray();
					Log.i("DD====================reorderlist", reorderlist.toString());
					// Totals are reset and recounted over the uploaded orders only, so the success
					// screen reports what was sent rather than the whole list.
					boxsum = 0;
					picsum = 0;
					for (int n = 0; n < reorderlist.size(); n++) {
						ReturnOrder entity = reorderlist.get(n);
						codeList = getStoreInfobyCreateTime(entity
								.getCreatetime());
						JSONObject job = new JSONObject();
						JSONArray goodsCodeArray = new JSONArray();
						for (int i = 0; codeList != null && i < codeList.size(); i++) {
							JSONObject goodsCode = new JSONObject();
							goodsCode.put("GoodsCode", codeList.get(i)
									.getCode());
							goodsCodeArray.put(goodsCode);
							if (codeList.get(i).getCode().length() == 18) {
								boxsum++;
							} else {
								picsum++;
							}
						}
						job.put("Data", goodsCodeArray);
						joa.put(job);
					}
					js.put("List", joa);
					JSONObject postData = new JSONObject();
					// The request object is serialised to a string and sent as the value of
					// "parameters", so the server receives it as one JSON-encoded string field.
					postData.put("parameters", js.toString());

					String json = WcfNetUtil.mpost(path1, postData.toString());
					// Assigned to the field before further parsing, so the failure dialog can show
					// its Msg if a later step throws.
					info = new JSONObject(json);
					
					// 获取状态值
					int state = info.optInt("State");
					
					// getJSONArray throws when Data is absent and getJSONObject(0) throws when it
					// is empty; both cases land in the catch block below.
					JSONArray data = info.getJSONArray("Data");
					JSONObject result = data.getJSONObject(0);
					//盘点单日期
					final String creat_date = result.optString("StockDate");
					final String stockid = result.optString("StockId");
					msgResult = result.optString("Msg");
					errmsgResult = result.optString("ErrorCodeMsg");
					// state!=1 验证错误
					if (state != 1) {
						// Shows the server's Msg and restores the button; the return keeps the
						// success path from also running.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(activity)
										.setTitle("提示").setMessage(msgResult)
										.setCancelable(true)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												uploadAll.setClickable(true);
											}
										}).create().show();
								uploadAll.setClickable(true);
								dialog.dismiss();
							}
						});
						return;
					}
					// 上传成功
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showShort(activity, "上传成功");
							// Local rows are deleted only after the server accepted the upload,
							// keyed on the ticked groups' creation times.
							clearOrder(mGroups);
							clearStoreInfo(mGroups);
							Intent intent = new Intent(activity,UpLoadSucActivity.class);
							// The extras hand the success screen the counts recounted above, plus
							// the stock date, id and message from the first Data element.
							intent.putExtra("panpass.intent.params4", "5");
							intent.putExtra("box",""+boxsum);
							intent.putExtra("pic",""+picsum);
							intent.putExtra("Msg",msgResult);
							intent.putExtra("creat_date",creat_date);
							intent.putExtra("stockid",stockid);
							intent.putExtra("fromwhere","1");
							activity.startActivity(intent);
							mydialog.dismiss();
							// Finishing the host activity closes this list, which is why this path
							// never re-enables the button.
							activity.finish();
						}
					});
				} catch (Exception e) {
					// Any exception, from the network call or from parsing, reports failure; the
					// dialog shows the response's Msg if the response was parsed, else an empty
					// message.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showShort(activity, "上传失败");
							new AlertDialog.Builder(activity)
									.setTitle("提示")
									.setMessage(info != null ? info.optString("Msg") : "")
									.setCancelable(true)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											uploadAll.setClickable(true);
										}
									}).create().show();
							uploadAll.setClickable(true);
							dialog.dismiss();
						}
					});
				}
			}
		}.start();

	}
	
	/**
	 * Group count and group data come from the fragment's mGroups, while child lookups use the
	 * adapter's own mChilds, so the two must stay the same length.
	 */
	public class MyAdapter extends BaseExpandableListAdapter {

		private List<List<String>> mChilds;
        public MyAdapter(List<List<String>> mChilds){
        	this.mChilds = mChilds;
        }
		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Indexes the adapter's mChilds, which must hold an entry for every group in mGroups.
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
			// Ids are plain positions that change whenever the lists are rebuilt.
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_sale_count, null, false);
				holder = new ViewHolder();
				holder.iv_next = (ImageView) convertView.findViewById(R.id.iv_next);
				holder.up_in_savatime = (TextView) convertView.findViewById(R.id.up_in_savatime);
				holder.up_in_box = (TextView) convertView.findViewById(R.id.up_in_box);
				holder.up_in_pice = (TextView) convertView.findViewById(R.id.up_in_pice);
				holder.cb_del = (CheckBox) convertView.findViewById(R.id.cb_del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An expanded group shows the arrow bitmap rotated 90 degrees; a collapsed one uses
			// the resource unchanged.
			if(isExpanded){
				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.next);
				Matrix matrix = new Matrix();
		        matrix.postRotate(90);
		        Bitmap bMapRotate = Bitmap.createBitmap(mBitmap, 0, 0,  mBitmap.getWidth(),  mBitmap.getHeight(), matrix, true);
				holder.iv_next.setImageBitmap(bMapRotate);
			}else{
				holder.iv_next.setImageResource(R.drawable.next);
			}
			holder.up_in_savatime.setText(mGroups.get(groupPosition).get("time"));
			holder.up_in_box.setText(mGroups.get(groupPosition).get("box"));
			holder.up_in_pice.setText(mGroups.get(groupPosition).get("pic"));		
			// The two check-all flags overwrite this group's isCheck as it is drawn: isCheckedAll
			// true writes "1", and onCheckedAll false writes "0".
			if(isCheckedAll == true){
				holder.cb_del.setChecked(true);
				mGroups.get(groupPosition).put("isCheck", "1");
				holder.cb_del.toggle();
				notifyDataSetChanged();
			}
			if(onCheckedAll == false){
				holder.cb_del.setChecked(false);
				mGroups.get(groupPosition).put("isCheck", "0");
				holder.cb_del.toggle();
				notifyDataSetChanged();
			}
			// The checkbox finally shows whatever isCheck holds, so the map is what the views
			// reflect.
			holder.cb_del.setChecked(mGroups.get(groupPosition).get("isCheck").equals("0") ? false : true);
			holder.cb_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A single click clears check-all and sets onCheckedAll, so the redraws below
					// keep each group's own isCheck.
					isCheckedAll = false;
					onCheckedAll = true;//指定onCheckAll为true，因为isCheck有两个状态true or false
					// By the time onClick runs the box has already flipped, so isChecked gives the
					// new state that goes into the map; the refresh then redraws the box from the
					// map.
					mGroups.get(groupPosition).put("isCheck",(holder.cb_del.isChecked() ? "1" : "0"));
					holder.cb_del.toggle();//反转CheckBox的选中状态
					notifyDataSetChanged();//通知adapter刷新页面
				}
			});
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView,ViewGroup parent) {
			Holder holder;
			if(convertView  == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_sale_detail_value, null, false);
				holder = new Holder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
				holder.img_del = (ImageView) convertView.findViewById(R.id.img_del);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
		    // An 18-character code is labelled as a box code and any other as a trace code,
		    // matching the counting in getItemNum.
		    holder.tv_title.setText((mChilds.get(groupPosition).get(childPosition).length()==18 ? "箱码:" : "追溯码:")  );
		    holder.tv_value.setText(mChilds.get(groupPosition).get(childPosition));
		    holder.img_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 // Assumes at least one gurid "5" row carries this code; the first one's
					 // creation time identifies the group.
					 String cr_time = getStoreInfobycode(mChilds.get(groupPosition).get(childPosition)).get(0).getCreate_time();
					 // The count covers rows with that creation time across every gurid.
					 if(getStoreInfobyCreateTime(cr_time).size()==1){//表示只有一条删除就删总记录
						 delReturnOrderbytime(cr_time);
					 }
					 // Removes all gurid "5" rows with this code, not just the one in this group.
					 delStoreInfobycode(mChilds.get(groupPosition).get(childPosition));
						orders = new Select().from(ReturnOrder.class).where(
								"username = ? and storename = ?",
								GVariables.get_instance().getUserSN(), 
								GVariables.get_instance().AgencyId).execute();
						codes = StoreInfoUtil.selectStoreInfo("5");
						mGroups = new ArrayList<Map<String,String>>();
						// Inside the adapter, mGroups is the fragment's field but mChilds is the
						// adapter's own. This rebuild therefore refreshes what the adapter reads,
						// while the fragment's mChilds stays as it was until getItemNum next runs.
						mChilds = new ArrayList<List<String>>();
						boxsum = 0;
						picsum = 0;
						for(int n = 0;n<orders.size();n++){
							int box = 0;
							int pic = 0;
							ReturnOrder entity =  orders.get(n);
							List<String> value = new ArrayList<String>();
							Map<String, String> item = new HashMap<String, String>();
							item.put("time", entity.getCreatetime());
							List<StoreInfo> codeList = getStoreInfobyCreateTime(entity.getCreatetime());
							for(StoreInfo info : codeList){
								value.add(info.getCode());
								if(info.getCode().length()==18){
									box++;
									boxsum++;
								}else{
									pic++;
									picsum++;
								}
							}
							item.put("box", String.valueOf(box));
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

		/**
		 * Caches the group row's views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView iv_next;
			TextView up_in_savatime;
			TextView up_in_box;
			TextView up_in_pice;
			CheckBox cb_del;
		}
		class Holder {
			TextView tv_title;
			TextView tv_value;
			ImageView img_del;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; deletion goes through the img_del click listener
			// instead.
			return false;
		}
		
	}
}
