/*
 * Shows one onboarding page: a guide image and a description, both picked by a page index from two
 * typed resource arrays. newInstance puts the index in the arguments bundle and onCreate reads it
 * back. onCreateView inflates the layout and hands it to initViews, which resolves both resource
 * ids and binds them. The image is loaded with Glide.
 */
package com.dravanex.downloaderforwesing.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.dravanex.downloaderforwesing.R

class IntroduceFragment : Fragment() {
    /**
     * This stays 0, the first entry of each array, when no arguments are set.
     */
    var index: Int = 0
    var image: Int = 0
    var description: Int = 0
    lateinit var guideImageView: ImageView
    lateinit var descriptionTextView: TextView

    companion object {
        const val INDEX = "index"
        const val DESCRIPTION = "description"

        fun newInstance(index: Int, description: String): IntroduceFragment {
            val fragment = IntroduceFragment()
            val bundle = Bundle()
            bundle.putInt(INDEX, index)
            bundle.putString(DESCRIPTION, description)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            index = arguments!!.getInt(INDEX)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_introduce, container, false)
        initViews(v)
        return v
    }

    fun initViews(v: View) {
        guideImageView = v.findViewById(R.id.imageGuide)
        descriptionTextView = v.findViewById(R.id.descriptionGuide)

        // getResourceId returns 0 when the array has no resource at the index. recycle runs inside
        // also, so the TypedArray is released right after the lookup.
        image = resources.obtainTypedArray(R.array.guide_images).run { getResourceId(index, 0).also { recycle() } }
        description = resources.obtainTypedArray(R.array.guide_description).run { getResourceId(index, 0).also { recycle() } }

        // The description resource is a format string, and the app name fills its argument.
        descriptionTextView.text = getString(description, getString(R.string.app_name))

        Glide.with(this).load(image).into(guideImageView)
    }
}
