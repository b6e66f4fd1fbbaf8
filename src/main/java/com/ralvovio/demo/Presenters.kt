/*
 * Leanback presenters that turn Movie and Line items into image cards and fill the details
 * description for a movie. Each presenter casts the item it binds, so a row must hold only items
 * of its presenter's type. Card images load through Glide with the default background on error,
 * and they are cleared on unbind so recycled cards do not show stale images.
 */
package com.ralvovio.demo

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.ralvovio.connect.Line

/** Movie cards. */
class CardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context)
        // Both focus flags are set so the card can be selected with a remote and by touch.
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        // 313 by 176 pixels, close to 16:9.
        card.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val movie = item as Movie
        val card = viewHolder.view as ImageCardView
        card.titleText = movie.title
        card.contentText = movie.subtitle
        Glide.with(card.context).load(movie.posterUrl()).centerCrop()
            .error(ContextCompat.getDrawable(card.context, R.drawable.default_background)).into(card.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val card = viewHolder.view as ImageCardView
        // Badge and main image are cleared so the recycled view drops its drawables.
        card.badgeImage = null
        card.mainImage = null
    }

    companion object {
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176
    }
}

/** Line cards: name, level and flag. */
class LinePresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context)
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        card.setMainImageDimensions(160, 90)
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val line = item as Line
        val card = viewHolder.view as ImageCardView
        card.titleText = line.name
        // Shows level, the node info's class, rather than type, which is the subscription level.
        card.contentText = "Lv ${line.level}"
        // The flag URL comes from the line's name on the panel.
        ImageLoader.load(card.context, card.mainImageView, LineFlags.flagUrl(line))
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}

class DetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
        val movie = item as Movie
        viewHolder.title.text = movie.title
        viewHolder.subtitle.text = movie.subtitle
        viewHolder.body.text = movie.description
    }
}
