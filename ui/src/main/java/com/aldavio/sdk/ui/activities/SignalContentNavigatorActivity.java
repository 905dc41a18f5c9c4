/*
 * Shows the stored activations in a swipeable list. onCreate inflates a layout found by name
 * through SignalResources and fills the ListView from a ContentListAdapter. It also registers a
 * receiver that reloads the adapter whenever the activations-received broadcast arrives. Tapping a
 * row opens its content through SignalUI. Dragging a row past half the list width, or flinging it,
 * asks the client whether the card may be deleted. Pause and resume are forwarded to the core
 * Signal object, and onDestroy unregisters the receiver.
 */
package com.aldavio.sdk.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.SignalUIActivityClient;
import com.aldavio.sdk.ui.SwipeListViewTouchListener;
import com.aldavio.sdk.ui.internal.SignalResources;
import com.aldavio.sdk.ui.internal.SignalUIInternal;
import com.aldavio.sdk.ui.internal.adapters.ContentListAdapter;

public class SignalContentNavigatorActivity extends Activity implements AdapterView.OnItemClickListener, SignalUIActivityClient {
	private static final String TAG = "SonicContentNavigatorActivity";

	/**
	 * These names are resolved at runtime through SignalResources rather than generated R
	 * constants, so the client's resource class must define a layout and an id with exactly these
	 * names.
	 */
	private static final String LAYOUT_NAVIGATOR = "signal_content_navigator_layout";
	private static final String ID_LIST = "signal_content_list";

	/**
	 * Kept in a field so onDestroy can unregister it; it is null again after unregistering.
	 */
	private BroadcastReceiver mActivationReceiver = null;
	private ContentListAdapter mListAdapter;

	private SwipeListViewTouchListener mSwipeListener;


	private ListView listView;
	// *********************************************************************************************
	// Overrides
	// *********************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SignalResources resources = SignalUIInternal.getInternal().getResources();

		// Confirm that the resources exist with the desired client resources
		resources.confirmResourcesExist(LAYOUT_NAVIGATOR, ID_LIST);

		// Set the content view
		setContentView(resources.getResourceLayout(LAYOUT_NAVIGATOR));

		// Create the list adapter
		this.mListAdapter = new ContentListAdapter(this);

		// Create the receiver
		IntentFilter activationFilter = new IntentFilter();
		activationFilter.addAction("com.aldavio.sdk.ACTION_ACTIVATIONS_RECEIVED");
		mActivationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v(TAG, "[Code Processing] Reloading activations");

                // Guards against a broadcast arriving when no adapter is set.
                if (SignalContentNavigatorActivity.this.mListAdapter != null) {
                    SignalContentNavigatorActivity.this.mListAdapter.reload();
                }
			}
		};
		// The receiver is registered here and unregistered only in onDestroy, so reloads also
		// happen while the activity is paused.
		registerReceiver(mActivationReceiver, activationFilter);
        
		// Bind stuff to the display
		listView = (ListView) findViewById(resources.getResourceId(ID_LIST));

		listView.setAdapter(SignalContentNavigatorActivity.this.mListAdapter);
		listView.setOnItemClickListener(this);

		// Create a swipe handler
		this.mSwipeListener = new SwipeListViewTouchListener(listView, new SwipeListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Any row may start a swipe; whether it is actually deleted is decided in
                // onDismiss.
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] positions) {

                // SwipeListViewTouchListener passes a single-element array holding the swiped
                // row's position.
                for (int position : positions) {
                    Boolean canDelete = true;
                    if (SignalUI.get().getClient() != null) {
                        SignalActivation activation = (SignalActivation) SignalContentNavigatorActivity.this.mListAdapter.getItem(position);
                        canDelete = SignalUI.get().getClient().canDeleteListCard(activation);

                    }
                    // With no client, canDelete stays true and the row is deleted. A client answer
                    // of null or true also deletes, and only false keeps the row.
                    if (canDelete == null || canDelete == true) {
                        SignalContentNavigatorActivity.this.mListAdapter.deleteItem(position);
                    }
                }

                // Notify that the data set has changed
                SignalContentNavigatorActivity.this.mListAdapter.notifyDataSetChanged();

                // Fix any ListView labeling/translationX side-effects (Ghost effect)
                mSwipeListener.recenterChildren();
            }

            @Override
            public void onClick(ListView listView, int position) {
            }
        });

		// Both listeners are needed: the scroll listener turns swiping off while the list is being
		// dragged by touch, so a vertical scroll is not taken for a dismissal.
		listView.setOnTouchListener(this.mSwipeListener);
		listView.setOnScrollListener(this.mSwipeListener.makeScrollListener());
		this.mSwipeListener.setEnabled(true);

        // Runs last so the client can reach the fully set-up list through getContentListView.
        if (SignalUI.get().getClient() != null) {
            SignalUI.get().getClient().decorateContentNavigatorActivity(SignalContentNavigatorActivity.this);
        }
	}

	public ListView getContentListView() {
		return listView;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}



	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
		Log.d(TAG, "Activation click");

		// The adapter's items are expected to be SignalActivation objects; anything else fails the
		// cast.
		showContent((SignalActivation) this.mListAdapter.getItem(position));
	}

	private void showContent(SignalActivation activation) {
		SignalUI.get().showContent(this, activation);
	}




	@Override
	protected void onPause() {
		super.onPause();

		// Pass the pause call to the SDK
		Signal.get().onActivityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Pass the resume call to the SDK
		Signal.get().onActivityResume(this);

        // Clears any swipe left half-done when the activity was paused, recycling the velocity
        // tracker and re-centering every visible row.
        this.mSwipeListener.reset();
	}

	@Override
	protected void onDestroy() {
		// The exception is caught and printed, so super.onDestroy still runs even if unregistering
		// throws.
		try {
			if (this.mActivationReceiver != null) {
				unregisterReceiver(this.mActivationReceiver);
			}
			this.mActivationReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	// *********************************************************************************************
	// Methods (SignalUIActivityClient)
	// *********************************************************************************************
	@Override
	public Boolean canActivate(SignalUI signal, SignalActivation activation) {
		// Only activations flagged for the list view are accepted; every other activation gets
		// false.
		if (activation.isListView()) {
			return true;
		}
		return false;
	}

	public void closeClicked(View v) {
		this.finish();
	}


}
