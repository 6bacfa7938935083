package ru.telrovio.app

import android.graphics.Bitmap
import android.os.Bundle
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PrintPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("print_url")
        if (url == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_print_preview)
        val webView = findViewById<WebView>(R.id.printWebView)
        val title = findViewById<TextView>(R.id.tvTitle)
        val progress = findViewById<View>(R.id.progress)

        // The WebView's shared cookie jar already carries the session.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
                title.text = view.title
            }
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPrint).setOnClickListener {
            // The print service refuses an empty job name.
            val jobName = title.text.toString().ifEmpty { getString(R.string.app_name) }
            getSystemService(PrintManager::class.java)
                .print(jobName, webView.createPrintDocumentAdapter(jobName), null)
        }

        webView.loadUrl(url)
    }
}
