package ca.norvatro.gsfmobile.adapter

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.databinding.RecyclerviewDeleteValuesListBinding
import ca.norvatro.gsfmobile.ui.ListActivity

/**
 * Shows the values of a list as editable rows (recyclerview_delete_values_list). The values list
 * is edited in place: typing in a row replaces that value, the delete button and the Done key are
 * passed on to the listener.
 */
class ValuesAdapter(
    private val activity: Activity,
    private val values: ArrayList<String>,
    private val clickListener: OnClickInterface
) : RecyclerView.Adapter<ValuesAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: RecyclerviewDeleteValuesListBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /** Set while onBindViewHolder fills the row, so that text is not taken as an edit. */
        var isBinding = false

        init {
            binding.itemCaption.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val position = bindingAdapterPosition
                    if (isBinding || position == RecyclerView.NO_POSITION || position >= values.size) return
                    val text = s.toString()
                    if (values[position] == text) return
                    values[position] = text
                    showSaveButton()
                }
            })

            binding.itemCaption.setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    view.clearFocus()
                    clickListener.onSaveClick()
                    true
                } else false
            }

            binding.deleteBtn.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onDeleteClick(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RecyclerviewDeleteValuesListBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        binding.itemCaption.imeOptions = EditorInfo.IME_ACTION_DONE
        binding.itemCaption.setSingleLine()
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.isBinding = true
        holder.binding.itemCaption.setText(values[position])
        holder.isBinding = false
    }

    override fun getItemCount(): Int {
        return values.size
    }

    /** Same state as after adding or moving a row in ListActivity: the list has unsaved changes. */
    private fun showSaveButton() {
        ListActivity.needToSave = true
        ListActivity.btnSaveList.visibility = View.VISIBLE
        ListActivity.btnSaveList.background = AppCompatResources.getDrawable(activity, R.drawable.btn_choice)
        ListActivity.btnSaveList.isEnabled = true
    }

    //interface that handles the delete and save actions of the rows
    interface OnClickInterface {

        fun onDeleteClick(position: Int)

        fun onSaveClick()
    }
}
