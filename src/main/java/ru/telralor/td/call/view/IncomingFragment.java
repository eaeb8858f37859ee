/*
 * Builds the view for an incoming call and forwards Answer and Decline clicks to the host activity
 * through OnFragmentInteractionListener. The listener is set in onAttach and cleared in onDetach,
 * and each click handler checks it for null, so only clicks between those two calls reach the
 * activity. onCreateView keeps the inflated view so that onDestroyView can empty that view's
 * parent.
 */
package ru.telralor.td.call.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ru.telralor.td.R;

/**
 * Screen of controls for a ringing call: Answer and Decline. The host activity must implement
 * OnFragmentInteractionListener.
 */
public class IncomingFragment extends Fragment {

    private View view;
    private OnFragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that lacks the interface fails with a RuntimeException at attach time, not
        // later on the first click.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View localView = inflater.inflate(R.layout.fragment_incoming_call, container, false);

        Button answerButton = localView.findViewById(R.id.answerButton);
        // The null checks let a layout without one of the buttons still inflate; that button then
        // simply gets no handler.
        if (answerButton != null) {
            answerButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAnswerButtonPressed();
                }
            });
        }

        Button declineButton = localView.findViewById(R.id.declineButton);
        if (declineButton != null) {
            declineButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDeclineButtonPressed();
                }
            });
        }

        this.view = localView;
        return localView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // removeAllViews clears every child of the parent, not only this view, so any sibling
            // views in that container are removed as well.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps a late click from reaching an activity the fragment has
        // left.
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onAnswerButtonPressed();
        void onDeclineButtonPressed();
    }

}
