/*
 * Binds each Wi-Fi P2P peer in the list to a row showing its name, a status icon and status text,
 * and a cancel control. The constructor keeps the row layout id and fetches the system
 * WifiP2pManager. getView fills a recycled or newly inflated row from the peer at that position
 * and wires the cancel control to abort a pending P2P connection on the shared channel.
 */
package velvato.jiran.com.flyingfile.wifidirect.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirect;
import velvato.jiran.com.velvato.R;

@SuppressLint("InlinedApi")
public class WifiDirectActivityDeviceAdapter  extends ArrayAdapter<WifiP2pDevice> {
	private int mResource = 0; 
	private Context mContext = null;
	/**
	 * Obtained once from WIFI_P2P_SERVICE in the constructor and used only by the cancel control's
	 * click handler.
	 */
	private WifiP2pManager manager;
		
	public WifiDirectActivityDeviceAdapter(Context context, int resource) {
		super(context, resource);
		mResource = resource;
		mContext = context;
		manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view==null) {
			// Inflated without a parent; when the list passes a convertView, that row is refilled
			// instead of inflating a new one.
			view = View.inflate(mContext, mResource, null);
		}

		final WifiP2pDevice item = (WifiP2pDevice) getItem(position);

		ImageView ImageView_Icon =(ImageView) view.findViewById(R.id.ImageView_Icon);
		
		TextView tv_Name = (TextView) view.findViewById(R.id.TextView_Peer);
		tv_Name.setText(item.deviceName);

		TextView tv_Status = (TextView) view.findViewById(R.id.TextView_Status);
		TextView btn_CancelConnect = (TextView) view.findViewById(R.id.Button_CancelConnect);
		// Reset to visible on every bind because a recycled row may still be GONE from an earlier
		// available or failed peer; only AVAILABLE and FAILED hide it below.
		btn_CancelConnect.setVisibility(View.VISIBLE);
		
		switch(item.status)
		{
			case WifiP2pDevice.AVAILABLE:
				ImageView_Icon.setImageResource(R.drawable.ic_phone_g);
				tv_Status.setText(getContext().getString(R.string.MtoM_Available));
				btn_CancelConnect.setVisibility(View.GONE);
				break;
				
			case WifiP2pDevice.CONNECTED:
				ImageView_Icon.setImageResource(R.drawable.ic_phone_m);
				tv_Status.setText(getContext().getString(R.string.MtoM_Connected));
				break;
				
			case WifiP2pDevice.FAILED:
				ImageView_Icon.setImageResource(R.drawable.ic_phone_g);
				tv_Status.setText(getContext().getString(R.string.MtoM_Failed));
				btn_CancelConnect.setVisibility(View.GONE);
				break;
				
			case WifiP2pDevice.INVITED:
				ImageView_Icon.setImageResource(R.drawable.ic_phone_m);
				tv_Status.setText(getContext().getString(R.string.MtoM_Invited));
				break;
				
			case WifiP2pDevice.UNAVAILABLE:
				ImageView_Icon.setImageResource(R.drawable.ic_phone_g);
				tv_Status.setText(getContext().getString(R.string.MtoM_Unavailable));
				break;
				
			default:
				ImageView_Icon.setImageResource(R.drawable.ic_phone_g);
		}	
		
		btn_CancelConnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click does not use this row's device: cancelConnect aborts whatever group
				// negotiation is in progress on the channel, and both listener callbacks discard
				// the outcome.
				manager.cancelConnect(WifiDirect.getP2pChannel(), new WifiP2pManager.ActionListener() {
			        @Override
			        public void onSuccess() {
			    }
				@Override
				public void onFailure(int reasonCode) {
			        
			    	}}
				);
			}
			
		});
		
		return view;
	}	

}
