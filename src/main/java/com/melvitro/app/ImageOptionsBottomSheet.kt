/*
 * Bottom sheet that offers two actions on one image URL. The host builds it with newInstance,
 * which stores the title and URL in the fragment arguments, and then registers an
 * OnClickActionListener. onCreateView reads the arguments back and wires each button to call the
 * matching listener method and then dismiss the sheet.
 */
package com.melvitro.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// 长按图片弹出的底部菜单: 保存图片, 复制图片链接
class ImageOptionsBottomSheet : BottomSheetDialogFragment() {

    interface OnClickActionListener {
        fun onClickSave(title: String?, imageUrl: String)
        fun onClickCopy(title: String?, imageUrl: String)
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_IMAGE_URL = "imageUrl"

        fun newInstance(title: String?, imageUrl: String) = ImageOptionsBottomSheet().apply {
            arguments = bundleOf(ARG_TITLE to title, ARG_IMAGE_URL to imageUrl)
        }
    }

    /**
     * The listener is held only in this field, not in the arguments. If the fragment is recreated,
     * it stays null until set again, and taps then only dismiss the sheet.
     */
    private var listener: OnClickActionListener? = null

    fun setOnClickActionListener(listener: OnClickActionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_image_options, container, false)
        val title = requireArguments().getString(ARG_TITLE)
        // The !! depends on newInstance having stored a non-null imageUrl. A sheet built any other
        // way throws here.
        val imageUrl = requireArguments().getString(ARG_IMAGE_URL)!!
        view.findViewById<View>(R.id.action_save).setOnClickListener {
            listener?.onClickSave(title, imageUrl)
            dismiss()
        }
        view.findViewById<View>(R.id.action_copy).setOnClickListener {
            listener?.onClickCopy(title, imageUrl)
            dismiss()
        }
        return view
    }
}
