package ca.norvatro.gsfmobile.dayActivityChart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import ca.norvatro.gsflibrary.ShakeDatabaseLite
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.ExceptionManager.Companion.launchWithExceptionHandling
import ca.norvatro.gsfmobile.log.MessageDialog
import java.io.FileOutputStream
import java.nio.file.Paths
import kotlinx.coroutines.delay
import ca.norvatro.gsfmobile.viewModel.DataIndexViewModel

/**
 * A type to use for the get files callback
 */
typealias GetFilesCallbackType = () -> List<String>?

/**
 * Fragment that pages through the day activity charts of a list of files
 */
class DayActivityChartsFragment: Fragment()
{
	companion object {
		// The params to extract from the provided bundle arguments
		// Parameter 1
		private const val FILES_PARAM = "FILES"

		// Parameter 2
		private const val AUTO_REFRESH_PARAM = "AUTO_REFRESH"

		// Parameter 3
		private const val INDEX_PAGE_PARAM = "INDEX_PAGE"

		// Parameter 4
		private const val HIDE_SAVE_BUTTON_PARAM = "HIDE_SAVE_BUTTON"

		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @param files : The files to load in the charts
		 * @param autoRefresh : Define if the app must auto refresh the view
		 * @param index : The index of the fragment to display
		 * @param hideSaveButton : Define if the save button must be hidden
		 * @return the new instance of the fragment
		 */
		@JvmStatic
		fun newInstance(files: List<String>, autoRefresh: Boolean = false, index: Int = files.size - 1, hideSaveButton: Boolean = false) =
			DayActivityChartsFragment().apply {
				// Parameters go in the arguments bundle so they survive fragment recreation; the
				// default index is the last file.
				arguments = Bundle().apply {
					putStringArrayList(FILES_PARAM, ArrayList(files))
					putBoolean(AUTO_REFRESH_PARAM, autoRefresh)
					putInt(INDEX_PAGE_PARAM, index)
					putBoolean(HIDE_SAVE_BUTTON_PARAM, hideSaveButton)
				}
			}
	}

	// The files to load in the charts
	private var _files: List<String> = listOf()

	private var _autoRefresh = false

	private lateinit var _adapter: DayActivityChartsAdapter

	private lateinit var _viewPager: ViewPager2

	private lateinit var _index: Number

	private lateinit var _btnPrevious: Button
	private lateinit var _btnNext: Button

	var getFilesCallback: GetFilesCallbackType? = null

	var onCardClickListener : ((String) -> Unit)? = null

	// Whether to hide the save button
	private var _hideSaveButton = false

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

		arguments?.let {
			_files = it.getStringArrayList(FILES_PARAM)?.toList() ?: listOf()
			_autoRefresh = it.getBoolean(AUTO_REFRESH_PARAM)
			_index = it.getInt(INDEX_PAGE_PARAM)
			_hideSaveButton = it.getBoolean(HIDE_SAVE_BUTTON_PARAM)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View
	{
		val rootView = inflater.inflate(R.layout.fragment_day_activity_charts, container, false)

		// Scoped to the activity, so the page index is shared with other fragments of the same
		// activity.
		val viewModel = ViewModelProvider(activity as AppCompatActivity)[DataIndexViewModel::class.java]

		_btnNext = rootView.findViewById(R.id.btn_next)

		_btnNext.setOnClickListener { _ ->
			// Don't go past the last page
			val nextIndex = _viewPager.currentItem + 1
			val adapter = _viewPager.adapter
			// Clamp to the last page, e.g. 5 items on page 4 stays on page 4.
			_viewPager.setCurrentItem(nextIndex.coerceAtMost(adapter!!.itemCount - 1), true)
		}

		_btnPrevious = rootView.findViewById(R.id.btn_previous)

		_btnPrevious.setOnClickListener { _ ->
			_viewPager.setCurrentItem((_viewPager.currentItem - 1).coerceAtLeast(0), true)
		}

		_viewPager = rootView.findViewById(R.id.view_pager)
		// Keep one page built on each side of the current one.
		_viewPager.offscreenPageLimit = 1
		// Page position is not restored by the pager itself; refreshAdapter always sets it from
		// _index instead.
		_viewPager.isSaveEnabled = false

		_viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback()
		{
			override fun onPageSelected(position: Int)
			{
				refreshButtons()
				viewModel.refreshIndex(_viewPager.currentItem)
			}
		})

		// Run the initialization in a coroutine bound to the fragment view's lifecycle
		viewLifecycleOwner.lifecycleScope.launchWithExceptionHandling(requireContext()) {

			// Wait briefly before filling the adapter
			delay(1)

			// This runs after the coroutine has suspended once, so the adapter is set after
			// onCreateView has returned its view.
			refreshAdapter()

			rootView.findViewById<View>(R.id.progressBar).visibility = View.GONE

			if (_autoRefresh)
			{
				// Auto refresh the view
				while (true)
				{
					// A missing callback or a null result leaves the current files untouched.
					val newDayData = getFilesCallback?.invoke()

					if (newDayData != null)
					{
						// Lists are compared by content, so the adapter is rebuilt and the page
						// moved only when the files really differ.
						val filesChanged = (_viewPager.adapter as DayActivityChartsAdapter).files.toList() != newDayData

						if (filesChanged)
						{
							_files = newDayData
							// A changed list always jumps to the newest, last, file.
							_index = _files.size - 1

							refreshAdapter()
						}
					}

					// Poll for a new file list once a minute; the loop ends only when the
					// fragment view's lifecycle scope is cancelled.
					delay(60000)
				}
			}
		}


		val btnSave = rootView.findViewById<Button>(R.id.btn_save)

		if (_hideSaveButton)
		{
			btnSave.visibility = View.GONE
		}
		else
		{
			btnSave.setOnClickListener { _ ->
				exportCurrentView()
			}
		}

		return rootView
	}

	override fun onDestroyView()
	{
		super.onDestroyView()

		// Detach the adapter with the view; onCreateView builds a new one through refreshAdapter.
		_viewPager.adapter = null
	}

	private fun refreshAdapter()
	{
		_adapter = DayActivityChartsAdapter(this, _files)

		_adapter.onCardClickListener = {
			onCardClickListener?.invoke(it)
		}

		_viewPager.adapter = _adapter
		// Jump straight to the page, with no scroll animation.
		_viewPager.setCurrentItem(_index.toInt(), false)

		refreshButtons()
	}

	suspend fun refresh(file: String)
	{
		_adapter.refresh(file)
	}

	/**
	 * Invoked when the user press the export file button
	 */
	private fun exportCurrentView()
	{
		try
		{
			val adapter = _adapter

			val actualFile = adapter.files[_viewPager.currentItem]

			val fileInfo = ShakeDatabaseLite.getInstance(requireContext(), actualFile).getInfoFromTracklogFile(actualFile)

			if (fileInfo == null)
			{
				Log.e("GSF", "Can't get TracklogFileInfo for $actualFile.")

				return
			}

			// ARGB_8888 takes 4 bytes per pixel, so a 1080 x 1500 pager needs about 6.5 MB.
			val viewBitmap = Bitmap.createBitmap(_viewPager.width, _viewPager.height, Bitmap.Config.ARGB_8888)

			val canvas = Canvas(viewBitmap)

			// Render the main view to the image
			_viewPager.draw(canvas)

			// The same day and machine give the same name, and the new image overwrites the
			// earlier one.
			val fileName = "${fileInfo.Year}_${fileInfo.Month}_${fileInfo.Day}_${fileInfo.MachineName}.jpg"

			// Let's write to the file system
			FileOutputStream(
				Paths.get(StorageManager.imagePath, fileName).toAbsolutePath().toString()
			).use { out ->

				viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
			}

			// Show the message dialog
			MessageDialog.show(
				requireContext(),
				fileName,
				getString(R.string.image_saved),
				getString(R.string.ok)
			)
		}
		catch (ex: Exception)
		{
			ExceptionManager.showMessageDialogAndLogException(
				requireContext(),
				getString(R.string.unable_save_image),
				ex,
				getString(R.string.export)
			)
		}
	}

	private fun refreshButtons()
	{
		val adapter = _viewPager.adapter

		val currentIndex = _viewPager.currentItem

		val itemCount = adapter!!.itemCount

		// Next is enabled only before the last page, e.g. 3 items on page 2 disables it.
		_btnNext.isEnabled = currentIndex < itemCount - 1

		if (_viewPager.currentItem < _viewPager.adapter?.itemCount!! - 1)
			_btnNext.visibility = View.VISIBLE
		else
			_btnNext.visibility = View.GONE

		_btnPrevious.isEnabled = _viewPager.currentItem > 0

		if (_btnPrevious.isEnabled)
			_btnPrevious.visibility = View.VISIBLE
		else
			_btnPrevious.visibility = View.GONE
	}

	/**
	 * This controller represents the adapter for the day charts
	 * @param files : The files to display
	 */
	inner class DayActivityChartsAdapter(fragment: Fragment, val files: List<String>): FragmentStateAdapter(fragment)
	{
		var onCardClickListener : ((String) -> Unit)? = null

		override fun getItemCount(): Int
		{
			return files.size
		}

		override fun createFragment(position: Int): Fragment
		{
			val fragment = DayActivityChartFragment.newInstance(files[position], _autoRefresh)

			// The click reports the file at this page's position.
			fragment.onCardClickListener = {
				onCardClickListener?.invoke(files[position])
			}

			return fragment
		}

		suspend fun refresh(file: String)
		{
			// Only page fragments that currently exist are searched; a file with no created page
			// is silently skipped.
			val dayActivityFragment = childFragmentManager.fragments
				.filterIsInstance(DayActivityChartFragment::class.java)
				.firstOrNull { it.filePath == file }

			dayActivityFragment?.refresh()
		}
	}
}
