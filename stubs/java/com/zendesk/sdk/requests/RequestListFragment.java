// Stand-in for the help-desk SDK's (Zendesk) ticket list (My tickets): lists the tickets the help desk holds for this
// device's identity, marking those with comments not seen here yet.
package com.zendesk.sdk.requests;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.RequestLoadingListener;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class RequestListFragment extends Fragment
{
	private RequestLoadingListener requestLoadingListener;
	private ListView list;
	private TextView status;

	public void setRequestLoadingListener(RequestLoadingListener listener)
	{
		requestLoadingListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(inflater.getContext());
		status.setPadding(24, 24, 24, 24);
		root.addView(status);
		list = new ListView(inflater.getContext());
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		load();
	}

	private void load()
	{
		status.setText("Loading your tickets\u2026");
		if (requestLoadingListener != null)
		{
			requestLoadingListener.onLoadStarted();
		}
		ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>()
		{
			@Override
			public void onSuccess(List<Request> requests)
			{
				if (!isAdded())
				{
					return;
				}
				RequestStorage seen = ZendeskConfig.INSTANCE.storage().requestStorage();
				List<String> rows = new ArrayList<>();
				for (Request request : requests)
				{
					boolean updated = request.getCommentCount() > seen.getCommentCount(request.getId());
					rows.add(request.getSubject() + " \u2014 " + request.getStatus() + (updated ? " \u2022 new reply" : ""));
				}
				status.setText(requests.isEmpty() ? "You have no tickets." : requests.size() + " ticket(s)");
				list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
				if (requestLoadingListener != null)
				{
					requestLoadingListener.onLoadFinished(requests.size());
				}
			}

			@Override
			public void onError(ErrorResponse error)
			{
				if (!isAdded())
				{
					return;
				}
				status.setText("Your tickets could not be loaded.");
				if (requestLoadingListener != null)
				{
					requestLoadingListener.onLoadError(error);
				}
			}
		});
	}
}
