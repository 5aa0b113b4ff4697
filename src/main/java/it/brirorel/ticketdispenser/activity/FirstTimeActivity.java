/*
 * Loads a list of agencies from a web service, lets the user pick one and enter its PIN, then
 * links the tablet to that agency and returns the outcome to the activity that started this one.
 * onCreate sets up a shared spinner and the list's click handler, then starts GetListTask, whose
 * result fills the list. A click opens a PIN dialog. OK hashes the PIN with MD5, calls
 * associateAgency for a token, and saves the agency in the local database on a background thread.
 * Each outcome shows a message, then after LONGTIME finishes with a result code: RESULT_FIRST_USER
 * with the agency on success, RESULT_OK on either failure, 20 on close.
 */
package it.brirorel.ticketdispenser.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import it.brirorel.ticketdispenser.R;
import it.brirorel.ticketdispenser.db.helper.GestioneDB;
import it.brirorel.ticketdispenser.exception.Database.DBException;
import it.brirorel.ticketdispenser.exception.WebService.CallWSException;
import it.brirorel.ticketdispenser.network.service.CallWS;
import it.brirorel.ticketdispenser.util.adapter.AgencyRowAdapter;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.converter.MD5;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.util.List;

public class FirstTimeActivity extends AppCompatActivity {

	/**
	 * Used both for how long the message overlay stays up and for how long to wait before
	 * finishing, so the overlay is dismissed at about the same moment the activity closes.
	 */
	private static final int LONGTIME = 3500 ;//3,5 seconds
	
	private ListView agenciesListVIew ;
	private ProgressDialog progress ;

	private List<Agency> agencies ;
	private AgencyRowAdapter agencyAdapter ;

	/**
	 * Created on the main thread in onCreate, so every runnable posted to it runs on the UI thread
	 * and may touch views and call finish.
	 */
	private Handler myHandler ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		myHandler = new Handler() ;
	
		// Shared by both background tasks: shown before each web call and dismissed in each
		// onPostExecute. It is non-cancelable so the user cannot get past it while a call is
		// running.
		progress = new ProgressDialog(FirstTimeActivity.this) ;
		progress.setMessage("ATTENDERE..") ;
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
		progress.setMax(100) ;
		progress.setCancelable(false) ;
		progress.setIndeterminate(true) ;
		
		// Must come before findViewById below, otherwise the list view lookup finds nothing.
		setContentView(R.layout.layout_first_time_activity) ;
		
		MyLogger.info("FirstTime", "onCreate", "Inizializzazione FirstTimeActivity") ;
		
		agenciesListVIew = (ListView) findViewById(R.id.agenciesListView) ;
		agenciesListVIew.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					final int position, long id) {
				
				// Declared final so the background task and the delayed runnable can fill in its
				// PIN and token and then return it.
				final Agency agency = (Agency) adapter.getItemAtPosition(position) ;
				
				MyLogger.info("FirstTime", "select item", "Selezionato l'agenzia: " + agency.getId() + " con il nome: " + agency.getName()) ;
				
				final View inputDialog = (LayoutInflater.from(FirstTimeActivity.this)).inflate(R.layout.input_pin_dialog, null) ;
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FirstTimeActivity.this) ;
				alertDialogBuilder.setView(inputDialog) ;
				
				final EditText input = (EditText) inputDialog.findViewById(R.id.pinText) ;
				
				alertDialogBuilder
					.setMessage("INSERIRE IL PIN DEL COMUNE?")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
	
							try {
								MyLogger.info("FirstTime", "ok pin", "Inserito il pin per l'agenzia: " + agency.getId()) ;
							
								// Hashed on the UI thread before the task starts. The input is not
								// checked, so an empty PIN is hashed and sent as well. The same
								// hash goes to the web service, onto the agency and into the
								// database.
								final String password = MD5.convert(input.getText().toString()) ;
								
								new AsyncTask<Void, Void, String>(){
									@Override
									protected void onPreExecute() {
										progress.show() ;
									};
									@Override
									protected String doInBackground(Void... params) {
										
										// A null return means success, and an exception message
										// means failure; onPostExecute branches on exactly this.
										String err = null ;
										
										try {
											MyLogger.info("FirstTime", "ok pin", "Chimata del webService con agenzia:[" + agency.getId() + "]") ;
											// If this call throws, the agency fields and the
											// database insert below are skipped.
											String token = CallWS.associateAgency(String.valueOf(agency.getId()), password) ;
											
											GestioneDB gdb = GestioneDB.getInstance(getApplicationContext()) ;
											
											agency.setPin(password) ;
											agency.setToken(token) ;
											// A newly linked agency starts its offline counter at
											// 0, which is stored as the string "0".
											agency.setCounterOffLine(0) ;
											
											MyLogger.info("FirstTime", "ok pin", "Salvo l'agenzia nel database") ;
										
											gdb.inserisciAgenzia(
														String.valueOf(agency.getId()),
														agency.getName(), 
														password, 
														token, 
														String.valueOf(agency.getCounterOffLine())
													) ;
											
										} catch (CallWSException e) {
											MyLogger.error("FirstTime", "ok pin", "Errore dal webService associateAgency [errore]:[" + e.getMessage() + "]") ;
											err = e.getMessage() ;
										} catch (DBException e) {
											MyLogger.error("FirstTime", "ok pin", "Errore nella creazione del database [errore]:[" + e.getMessage() + "]") ;
											err = e.getMessage() ;
										}
										return err ;
									}
									
									@Override
									protected void onPostExecute(String result) {
										if(progress != null && progress.isShowing())
											progress.dismiss() ;
										if(result != null) {
											
											showToastMsg("Impossibile Associare il Tablet all'Agenzia") ;
											
											// The delay lets the toast and the blocking overlay
											// stay visible before the activity closes.
											myHandler.postDelayed(new Runnable() {
												
												@Override
												public void run() {
													MyLogger.info("FirstTime", "ok pin","Ritorno alla Main Activity con un errore");
													Intent toMainActivity = getIntent() ;
													// Failure returns the launching intent unchanged,
													// with no agency extra.
													setResult(RESULT_OK, toMainActivity) ;
													finish() ;
												}
											}, LONGTIME) ;
											
										} else {
											
											showToastMsg("Associazione Eseguita") ;
											
											myHandler.postDelayed(new Runnable() {
												
												@Override
												public void run() {
													MyLogger.info("FirstTime", "ok pin","Ritorno alla Main Activity dopo aver associatao l'agenzia: " + agency.getId()) ;
													Intent toMainActivity = getIntent() ;
													// The returned agency now carries the hashed PIN,
													// the token and a zero offline counter.
													toMainActivity.putExtra("agency", agency) ;
													setResult(RESULT_FIRST_USER, toMainActivity) ;
													finish() ;
												}
											}, LONGTIME) ;
										}
									}
								}.execute() ;
							} catch (Exception ex) {
								// Only catches exceptions raised while hashing or creating and
								// starting the task; failures inside doInBackground are handled
								// there.
								MyLogger.error("FirstTime", "setOnItemClickListener","Impossibile associare il tablet al comune: [" + ex.getMessage() + "]") ;
							}
						}
					  })
					.setNegativeButton("ANNULLA",null) ;
				
				alertDialogBuilder.show() ;
			}
		}) ;
		
		getAcencies() ;
	}
	
	public void onCloseAppButtonClick(View v) {
		MyLogger.info("FirstTime", "onCloseAppButtonClick","Ritorno alla Main Activity per la chiusura dell'app 20 (CloseApp");
		Intent toMainActivity = getIntent() ;
		toMainActivity.putExtra("msg", "Arrivederci!");
		// A custom result code 20 with a "msg" extra, separate from the success and failure codes
		// used elsewhere.
		setResult(20, toMainActivity) ;
		finish() ;
	}
	
	private void getAcencies() {
		// The spinner is shown here, before the task starts, because GetListTask has no
		// onPreExecute; its onPostExecute dismisses it.
		progress.show() ;
		new GetListTask().execute() ;
	}
	
	private class GetListTask extends AsyncTask<Void, Void, List<Agency>> {
		
		@Override
		protected List<Agency> doInBackground(Void... params) {
			// Stays null when the web service throws, because the exception is logged and not
			// rethrown; onPostExecute treats null as a load failure.
			List<Agency> agencies = null ;
			try {
				MyLogger.info("FirsTimeActivity", "getAcency","Richiamo il web service getAcency") ;
				agencies = CallWS.getAgencies() ;
			} catch (CallWSException e) {
				MyLogger.error("FirsTimeActivity", "getAcency","Errore nel webService getAcency [errore]:[" + e.getMessage() + "]") ;
			}
			return agencies ;
		}
		@Override
		protected void onPostExecute(List<Agency> result) {
			if(progress != null && progress.isShowing())
				progress.dismiss() ;
			if(result == null) {
				
				showToastMsg("Impossibile Associare il Tablet all'Agenzia") ;
				
				myHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						MyLogger.info("FirsTimeActivity", "getAcency","Ritorno al MainActivity con un errore");
						Intent toMainActivity = getIntent() ;
						setResult(RESULT_OK, toMainActivity) ;
						finish() ;
					}
				}, LONGTIME) ;
				
				
			} else {
				MyLogger.info("FirsTimeActivity", "getAcency","lista delle agenzia caricate") ;
				// Assigns the activity's field, not the local list of the same name in
				// doInBackground.
				agencies = result ;
				agencyAdapter = new AgencyRowAdapter(FirstTimeActivity.this, R.layout.row_agency, agencies) ;
				agenciesListVIew.setAdapter(agencyAdapter) ;
			}
		}
	}
	
	private void showToastMsg(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show() ;
		
		// A non-cancelable frameless dialog that takes input while it is shown, so the list cannot
		// be tapped again during the message and the pending finish.
		final Dialog overlayDialog = new Dialog(FirstTimeActivity.this, android.R.style.Theme_Panel) ;
		overlayDialog.setCancelable(false) ;
		overlayDialog.show() ;
		
		myHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Checks isShowing first so that an overlay already gone with the activity is not
				// dismissed a second time.
				if(overlayDialog != null && overlayDialog.isShowing())
					overlayDialog.dismiss() ;
			}
		}, LONGTIME) ;
	}
	
}
