/*
 * Shows a form for activating an invite code, above a list of invite codes. onCreateView stacks
 * the activation layout over the base fragment's list view in a vertical layout. onViewCreated
 * wires the activate button, and onActivityCreated adds a tips header and the adapter. Pressing
 * activate posts the typed code with the user's token through a Volley request, and either the
 * server's reply or the error message is toasted.
 */
package com.veltenia.ulike.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;

import com.veltenia.ulike.R;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.BaseListFragment;
import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class InviteCodeListFragment extends BaseListFragment implements View.OnClickListener {

	private static final String URL_PATH_ACTIVATE = "/needauth/invitecode/activate";

	@Inject
	private UserCenter userCenter;
	private EditText editTextInviteCode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout linear = new LinearLayout(getActivity());
		linear.setOrientation(LinearLayout.VERTICAL);
		View activateLayout = inflater.inflate(R.layout.layout_activate_invite_code, null);
		linear.addView(activateLayout);
		View listView = super.onCreateView(inflater, container, savedInstanceState);
		// Height 0 with weight 1 makes the list take exactly the space the activation form leaves,
		// instead of pushing the form off screen.
		linear.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return linear;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		editTextInviteCode = (EditText) view.findViewById(R.id.edit_text_invite_code);
		view.findViewById(R.id.btn_activate).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header is added before setListAdapter, because ListView on older platforms accepts
		// header views only before an adapter is set.
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.layout_invite_code_tips, null);
		getListView().addHeaderView(view);
		setListAdapter(new InviteCodeListAdapter(getActivity()));
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_activate:
			activate(editTextInviteCode.getText().toString());
			break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	private void activate(final String text) {
		VolleyRequest<String> request = new VolleyRequest<String>(com.android.volley.Request.Method.POST,
				"http://api.server.example:7890" + URL_PATH_ACTIVATE, new VolleyRequest.Callbacks<String>() {
					@Override
					public void onResponse(String message) {
						// The reply can arrive after the fragment has been detached. With no
						// activity there is no context for a toast, so the message is dropped.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(VolleyError error) {
						if (getActivity() != null) {
							// Shows the wrapped cause's message when there is one, and the
							// VolleyError's own message otherwise.
							String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}
					}
				}) {
			{
				// Instance initializer of the anonymous subclass. It runs after the VolleyRequest
				// constructor, adding the current token to the inherited headers once for each
				// request built.
				headers.put("token", userCenter.getToken());
			}

			@Override
			protected Map<String, String> postParams() {
				Map<String, String> params = new HashMap<String, String>();
				// text is final so this anonymous class can capture it; a new map is built on
				// every call.
				params.put("code", text);
				return params;
			}
		};
		// Handing the request to the application's shared queue is what sends it. The fragment
		// keeps no reference to it, so it cannot cancel it.
		Ulike.getInstance().addToRequestQueue(request.createRequest());
	}
}
