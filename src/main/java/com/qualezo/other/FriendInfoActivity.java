/*
 * Shows a contact's profile card. onCreate reads the "to" extra as a jid, fetches that user's
 * VCard through UserManager, and hands it to setVCardView. setVCardView looks up the views and
 * fills them with the card's first name, nickname, organization unit, work voice phone, home
 * email, DESC field and avatar. init runs first and wires the back button, which only finishes the
 * activity. With no "to" extra, only the layout and back button are set up and every field stays
 * blank.
 */
package com.qualezo.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.manager.UserManager;
import com.qualezo.tool.LogUtil;

import java.io.InputStream;

import org.jivesoftware.smackx.packet.VCard;

/**
 * 好友电子名片
 */

public class FriendInfoActivity extends ActivitySupport {
	
	private TextView firstnameView;
	private TextView nicknameView;
	private TextView departMentView;
	private TextView mobileView;
	private TextView emailView;
	private TextView discView;
	private Button titleBack;
	private ImageView faceView;
	private UserManager userManager;
	private VCard vCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_info);
		init();
		String jid = getIntent().getStringExtra("to");
		LogUtil.d("jid", ""+jid);
		// The VCard lookup and view binding are skipped when no jid was passed, so the screen
		// opens with empty fields.
		if(jid!=null){
			userManager = UserManager.getInstance(FriendInfoActivity.this);
			vCard = userManager.getUserVCard(jid);
			// setVCardView also uses userManager, assigned just above, to fetch the avatar stream,
			// so this call must stay after that assignment.
			setVCardView(vCard,jid);
		}
	}
	
	private void init(){
		titleBack = (Button)findViewById(R.id.friendinfo_title_back);
		titleBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendInfoActivity.this.finish();
			}
		});
	}
	
	private void setVCardView(VCard vCard,String jid){
		firstnameView = (TextView) findViewById(R.id.friendinfo_customerName);
		nicknameView = (TextView) findViewById(R.id.friendinfo_nickName);
		departMentView = (TextView) findViewById(R.id.friendinfo_departMent);
		mobileView = (TextView) findViewById(R.id.friendinfo_contactMobile);
		emailView = (TextView) findViewById(R.id.friendinfo_contactEmail);
		discView = (TextView) findViewById(R.id.friendinfo_introduction);
		faceView = (ImageView) findViewById(R.id.friendinfo_face);
		firstnameView.setText(vCard.getFirstName());
		nicknameView.setText(vCard.getNickName());
		departMentView.setText(vCard.getOrganizationUnit());
		// Only the work phone entry typed VOICE is shown; other phone types on the card are not
		// read.
		mobileView.setText(vCard.getPhoneWork("VOICE"));
		emailView.setText(vCard.getEmailHome());
		discView.setText(vCard.getField("DESC"));
		InputStream is = userManager.getUserImage(jid);
		
		// The avatar is decoded only when a stream comes back; otherwise faceView keeps whatever
		// image the layout supplies.
		if(is!=null){
			Bitmap bm = BitmapFactory.decodeStream(is);
			faceView.setImageBitmap(bm);
		}
		
		
	}

}
