/*
 * Runs on the UI thread once the card is read. It names and writes the card file, records the
 * holder's name, rebuilds the local database records and a reading-history entry, then opens the
 * confirmation dialog or returns to MainActivity. The activity's isNewCard, set by the reading
 * task, chooses between clearing all stored card data and clearing only activities and vehicles;
 * both branches then save the same records in the same order.
 */
package fr.belneria.screens.home

import android.content.Intent
import android.widget.Toast

import fr.belneria.R
import fr.belneria.StradaApp
import fr.belneria.models.CardDownload
import fr.belneria.models.CardDriverActivity
import fr.belneria.models.CardVehiclesUsed
import fr.belneria.models.LectureHistory
import fr.belneria.utils.RealmManager
import fr.belneria.utils.SharedPreferencesUtils

import java.text.SimpleDateFormat
import java.util.Date

// Saves the data read from the driver card and ends the reading.
internal class SaveCardDataStep(
    private val activity: ReaderActivityKotlin,
    private val cardDriverActivity: CardDriverActivity?,
    private val cardVehiclesUsed: CardVehiclesUsed?,
    private val cardDownload: CardDownload?
) : Runnable {

/**
 * Both branches name the file F_ + driver identification + yyMMddHHmm + "." + file type. The stamp
 * is 10 digits with minute resolution, so two reads of one card within a minute get the same name.
 */
override fun run() {
with(activity) {
// Stays empty unless the user is logged in; the history entry stores it, and
// RealmManager.loadHistoryByUser later finds entries by this email.
var email = ""
// A new card clears all stored card data before saving. A known card only clears activities and
// vehicles and sets the scanned-first-time flag.
if(isNewCard){
    val fileNamePart1="F_"
    val fileNamePart2=SimpleDateFormat("yyMMddHHmm").format(Date())
    val fileNamePart3="."
    // With getFileType's DDD the name is F_, the driver identification, the ten-digit stamp, then
    // .DDD; fileNameWithOutExtention drops the dot and type.
    fileName= fileNamePart1+
            identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification()+
            fileNamePart2+fileNamePart3+SharedPreferencesUtils.getFileType()
    fileNameWithOutExtention= fileNamePart1+
            identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification()+
            fileNamePart2
    // resultData is the hex string the reading task stored; h below is built after this write and
    // takes the activity's file path.
    createUpdateFile(fileName,resultData)
    // The user name is stored as "surname;first name", keyed by the driver identification.
    StradaApp.getInstance()!!
        .saveUserName("${identification!!.getDriverCardHolderIdentification().getCardHolderName().getHolderSurname()};${identification!!.getDriverCardHolderIdentification().getCardHolderName().getHolderFirstName()}",identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification())
    // Email stays empty when nobody is logged in.
    if(SharedPreferencesUtils.isLoggedIn()) {
        email = StradaApp.getInstance()!!.user.email
    }
    val h = LectureHistory(
        file.getPath(),
        identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification(),
        Date().toString(),
        email
    )
    // Clearing comes before saving, otherwise the deletes would remove the new records; history
    // entries are not among the cleared classes, so earlier readings stay.
    RealmManager.clearCard()
    RealmManager.saveHistory(h)
    // The card id is set before saving so the stored activity belongs to this card. A null
    // activity throws here.
    cardDriverActivity!!.setCardId(identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification())
    RealmManager.saveCardDriverActivity( cardDriverActivity)
    // This is the record that the next reading's isNewCard check reads through
    // RealmManager.getCardIdentification.
    RealmManager.saveCardIdentification(identification!!.getCardIdentification())
    // A null vehicles-used or download value is skipped by RealmManager's save rather than stored.
    RealmManager.saveCardVehiclesUsed( cardVehiclesUsed)
    RealmManager.saveCardDownload( cardDownload)
    // Outside scan mode the confirmation dialog receives the history entry. In scan mode the user
    // goes straight to MainActivity and this screen finishes.
    if (!scanMode)
        showDialogConfirmationEnvoie(h)
    else {
        // Scan mode skips the dialog, so the saved history entry is not passed on.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    // Failures in logging or the progress views are swallowed, so the toast below still shows.
    try {
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            log.endDate = Date().toString()
            log.messages.add("Lecture Terminée");
            // Writes the whole log object again under uniqueId, not only the new message.
            databaseRef.child(uniqueId).setValue(log)
        }
        progressBar!!.setProgress(100f, false)
        textViewState!!.setText(R.string.lecture_termine)
    } catch (e: Exception) {
    }

    // Shown in both modes, including scan mode after finish has been requested.
    Toast.makeText(this, this.getString(R.string.lecture_termine), Toast.LENGTH_SHORT).show();

}else{
    val fileNamePart1 = "F_"
    val fileNamePart2 = SimpleDateFormat("yyMMddHHmm").format(Date())
    val fileNamePart3 = "."
    fileName = fileNamePart1 + identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification() + fileNamePart2 + fileNamePart3 + SharedPreferencesUtils.getFileType()
    fileNameWithOutExtention = fileNamePart1 + identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification() + fileNamePart2
    createUpdateFile(fileName, resultData)
    // Only the known-card branch sets this flag.
    SharedPreferencesUtils.setSCANNEDInFirstTime(true)
    StradaApp.getInstance()!!.saveUserName("${identification!!.getDriverCardHolderIdentification().getCardHolderName().getHolderSurname()};${identification!!.getDriverCardHolderIdentification().getCardHolderName().getHolderFirstName()}",identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification())
    // Keeps the stored identification, download date and history; only activities and vehicles go.
    RealmManager.clearActivitiesAndVehicule()
    if (SharedPreferencesUtils.isLoggedIn()) {
        email = StradaApp.getInstance()!!.user.email
    }
    val h = LectureHistory(
        file.getPath(),
        identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification(),
        Date().toString(),
        email
    )
    // Saves in the same order as the new-card branch. Only the clearing step differs.
    RealmManager.saveHistory(h)
    cardDriverActivity!!.setCardId(identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification())
    RealmManager.saveCardDriverActivity( cardDriverActivity)
    RealmManager.saveCardIdentification(identification!!.getCardIdentification())
    RealmManager.saveCardVehiclesUsed( cardVehiclesUsed)
    RealmManager.saveCardDownload( cardDownload)
    if (!scanMode)
        showDialogConfirmationEnvoie(h)
    else {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
    try {
        if(SharedPreferencesUtils.isLoggingEnabled()) {
            log.endDate = Date().toString()
            log.messages.add("Lecture Terminée");
            databaseRef.child(uniqueId).setValue(log)
        }
        progressBar!!.setProgress(100f, false)
        textViewState!!.setText(R.string.lecture_termine)
    } catch (e: Exception) {
    }

    Toast.makeText(this, this.getString(R.string.lecture_termine), Toast.LENGTH_SHORT).show();

}
}
}
}
