package io.dcloud.uniapp.ui.view.swiper2

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A swiper page holder: an empty frame that the page view moves into when it attaches. */
class SwiperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
