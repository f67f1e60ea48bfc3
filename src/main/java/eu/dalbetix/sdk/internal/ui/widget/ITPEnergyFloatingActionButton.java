package eu.dalbetix.sdk.internal.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPEnergy;
import eu.dalbetix.sdk.model.ITEnergy;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating action button that adds an energy index. A click opens a list of the energies set with
 * {@link #setEnergies(List)}; the dim view is shown while the list is open, and the chosen energy
 * is reported through {@link OnEnergyClickListener#onEnergyClick(ITEnergy)}.
 */
public class ITPEnergyFloatingActionButton extends FloatingActionButton implements View.OnClickListener {

    private final List<ITEnergy> mEnergies = new ArrayList<>();
    private View mDimView;
    private OnEnergyClickListener mListener;
    private AlertDialog mDialog;

    public ITPEnergyFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public ITPEnergyFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ITPEnergyFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A layout may set its own icon; otherwise a plain "add" icon is used.
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_input_add);
        }
        setOnClickListener(this);
    }

    /**
     * The view shown while the energy list is open, hidden otherwise. May be null.
     */
    public void setDimView(View dimView) {
        mDimView = dimView;
        if (mDimView != null) {
            mDimView.setVisibility(View.GONE);
        }
    }

    public void setEnergies(List<ITEnergy> energies) {
        mEnergies.clear();
        if (energies != null) {
            mEnergies.addAll(energies);
        }
    }

    public void setListener(OnEnergyClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mEnergies.isEmpty() || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        final List<ITEnergy> energies = new ArrayList<>(mEnergies);
        CharSequence[] labels = new CharSequence[energies.size()];
        for (int i = 0; i < energies.size(); i++) {
            labels[i] = getContext().getString(ITPEnergy.getLabelResId(energies.get(i)));
        }
        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.itp_energy_choose)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list closes itself after a choice.
                        if (mListener != null && which >= 0 && which < energies.size()) {
                            mListener.onEnergyClick(energies.get(which));
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setDimVisible(false);
                    }
                })
                .create();
        setDimVisible(true);
        mDialog.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        super.onDetachedFromWindow();
    }

    private void setDimVisible(boolean visible) {
        if (mDimView != null) {
            mDimView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnEnergyClickListener {

        void onEnergyClick(ITEnergy energy);
    }
}
