package com.welbelio.app.appstorymall.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.c_2;
import androidx.fragment.app.d_2;
import androidx.fragment.app.n;

import com.welbelio.app.appstorymall.R;

/**
 * Update-choice popup registered under the tag "AppUpdatePopup"; button clicks report through the
 * listener passed in.
 */
public class UpdatePopupFragment extends c_2 implements View.OnClickListener {

    public interface UpdateChoiceListener {

        // choice : 0(업데이트 안함), 1(업데이트 함)
        void onChoice(int choice);
    }

	private UpdateChoiceListener listener;
		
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
	 * An existing fragment under the same tag is passed to p1() first; exceptions there are only
	 * printed, so the new popup is still added.
	 */
	public static void show(final d_2 activity, UpdateChoiceListener listener) {

		final n transaction = activity.o().a();
		
		//동일 태그의 팝업이 이미 화면에 존재하면 제거한다.
		final Fragment prev = activity.o().c("AppUpdatePopup");
		
		if(prev != null) {

			try {

				((c_2)prev).p1();
			} catch(Exception e) {

				e.printStackTrace();
			}
		}
				
		//팝업 객체를 하나 만든다.
		final c_2 popup = newInstance(listener);

		// The add runs 1 ms later on the calling thread's looper, not inside this call; the
		// transaction was already obtained above.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				transaction.b(popup, "AppUpdatePopup");
				transaction.e();
			}
		}, 1L);
	}

	private Button cancelButton;
	private Button confirmButton;

	@Override
    public void A0(View view, Bundle bundle) {

		super.A0(view, bundle);

		cancelButton = view.findViewById(R.id.cancel_button);
		confirmButton = view.findViewById(R.id.confirm_button);

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

    @Override
    public void b0(Bundle bundle) {

        super.b0(bundle);

        //제목 없는 스타일, 바깥 터치로 닫히지 않음
        v1(1, 0);
        t1(false);
    }

	@Override
	public View f0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        return inflater.inflate(R.layout.popup_appupdate_layout, container, false);
	}
 
	/**
	 * Only the two buttons reach p1(); any other view id returns before it.
	 */
	@Override
	public void onClick(View arg0) {

		switch(arg0.getId()) {

			case R.id.cancel_button:
				listener.onChoice(0);
				break;

			case R.id.confirm_button:
				listener.onChoice(1);
				break;

			default:
				return;
		}
		p1();
	}
}
