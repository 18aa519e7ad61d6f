/*
 * Sets the action bar title to the data transfer string, if an action bar exists.
 */
package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmobile.R

class TransferTitleUpdate(private val sendData: SendData) {
   operator fun invoke(){
       sendData.supportActionBar?.setTitle(sendData.getString(R.string.data_transfer))
   }
}
