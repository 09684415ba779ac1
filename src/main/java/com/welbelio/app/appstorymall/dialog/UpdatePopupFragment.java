package com.welbelio.app.appstorymall.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.welbelio.app.appstorymall.R;

/**
 * Update-choice popup registered under the tag "AppUpdatePopup"; button clicks report through the
 * listener passed in.
 */
public class UpdatePopupFragment extends DialogFragment implements View.OnClickListener {

    public interface UpdateChoiceListener {

        // choice : 0(업데이트 안함), 1(업데이트 함)
        void onChoice(int choice);
    }

	private UpdateChoiceListener listener;

	// used by the framework to recreate the popup after the activity is restored; the new
	// activity's version check shows a popup with a listener in its place
	public UpdatePopupFragment() {
	}
		
	//업데이트 선택 결과를 전달할 콜백 객체를 주입받아 둔다.
    @SuppressLint("ValidFragment")
    public UpdatePopupFragment(UpdateChoiceListener listener) {

		// onClick calls listener without a null check, so it must be non-null.
		this.listener = listener;
	}

    public static UpdatePopupFragment newInstance(UpdateChoiceListener listener) {

        return new UpdatePopupFragment(listener);
    }

	/**
	 * An existing fragment under the same tag is passed to dismiss() first; exceptions there are only
	 * printed, so the new popup is still added.
	 */
	public static void show(final FragmentActivity activity, UpdateChoiceListener listener) {

		final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		
		//동일 태그의 팝업이 이미 화면에 존재하면 제거한다.
		final Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("AppUpdatePopup");
		
		if(prev != null) {

			try {

				((DialogFragment)prev).dismiss();
			} catch(Exception e) {

				e.printStackTrace();
			}
		}
				
		//팝업 객체를 하나 만든다.
		final DialogFragment popup = newInstance(listener);

		// The add runs 1 ms later on the calling thread's looper, not inside this call; the
		// transaction was already obtained above.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				transaction.add(popup, "AppUpdatePopup");
				transaction.commitAllowingStateLoss();
			}
		}, 1L);
	}

	private Button cancelButton;
	private Button confirmButton;

	@Override
    public void onViewCreated(View view, Bundle bundle) {

		super.onViewCreated(view, bundle);

		cancelButton = view.findViewById(R.id.cancel_button);
		confirmButton = view.findViewById(R.id.confirm_button);

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        //제목 없는 스타일, 바깥 터치로 닫히지 않음
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        return inflater.inflate(R.layout.popup_appupdate_layout, container, false);
	}
 
	/**
	 * Only the two buttons reach dismiss(); any other view id returns before it.
	 */
	@Override
	public void onClick(View view) {

		switch(view.getId()) {

			case R.id.cancel_button:
				listener.onChoice(0);
				break;

			case R.id.confirm_button:
				listener.onChoice(1);
				break;

			default:
				return;
		}
		dismiss();
	}
}
