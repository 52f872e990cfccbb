package io.dcloud.uniapp.appframe.ui.navigation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

/** A bar button's row: the item layout's root is the button itself. */
public class ButtonsViewHolder extends RecyclerView.ViewHolder {
    private final AppCompatTextView button;

    public ButtonsViewHolder(@NonNull View itemView) {
        super(itemView);
        button = (AppCompatTextView) itemView;
    }

    public AppCompatTextView getButton() {
        return button;
    }
}
