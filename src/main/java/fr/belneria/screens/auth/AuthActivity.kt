/*
 * First sign-in step: reads the trimmed phone number and passes it to OtpActivity as the
 * "numTelephone" extra, the same key OtpActivity reads. A blank or spaces-only entry shows a toast
 * and opens nothing. The number's format is not checked here.
 */
package fr.belneria.screens.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import fr.belneria.R

/** Takes the driver's phone number and opens the code screen. */
class AuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        findViewById<Button>(R.id.btnSendCode).setOnClickListener {
            val numTelephone = findViewById<EditText>(R.id.inputPhone).text.toString().trim()
            if (numTelephone.isEmpty()) {
                Toast.makeText(this, R.string.phone_required, Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this, OtpActivity::class.java).putExtra("numTelephone", numTelephone))
            }
        }
    }
}
