/*
 * Binds a list of Window beans to list rows, showing each bean's letter, name and info in three
 * TextViews. The row layout depends on gtThree: null picks the le_two layout, false the e_three
 * layout and true the gt_three layout. getView hands every call to getViewOptimize. That method
 * inflates a row only when no recycled view is supplied, and it keeps the row's TextViews in a
 * ViewHolder stored as the view's tag. Later calls only look the TextViews up and set their text.
 */
package it.brirorel.ticketdispenser.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.brirorel.ticketdispenser.R;
import it.brirorel.ticketdispenser.util.bean.Window;

import java.util.List;

/**
 * Adapter per le righe della lista degli sportelli disponibili per l'emissione
 * del ticket.
 */
public class WindowTicketRowAdapter extends ArrayAdapter<Window> {

	/** booleano per definire la grandezza del <i>bean Window</i> selezionato */
	private Boolean gtThree;

	/**
	 * Costruttore della classe.
	 * 
	 * @param context
	 *            {@link Context} passato
	 * @param textViewResourceId
	 *            identifica l'<i>ID_risorsa</i> dove collocare la
	 *            {@link TextView}
	 * @param objects
	 *            {@link List} di {@link Window} passata come argomento
	 */
	public WindowTicketRowAdapter(Context context, int textViewResourceId,
			List<Window> objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Costruttore della classe.
	 * 
	 * @param context
	 *            {@link Context} passato
	 * @param textViewResourceId
	 *            identifica l'<i>ID_risorsa</i> dove collocare la
	 *            {@link TextView}
	 * @param objects
	 *            {@link List} di {@link Window} passata come argomento
	 * @param gtThree
	 *            booleano per definire la grandezza del <i>bean Window</i>
	 *            selezionato
	 */
	public WindowTicketRowAdapter(Context context, int textViewResourceId,
			List<Window> objects, Boolean gtThree) {
		super(context, textViewResourceId, objects);
		// gtThree stays null when the three-argument constructor is used, which selects the le_two
		// layout. Nothing reassigns it afterwards, so every row this adapter builds uses the same
		// layout.
		this.gtThree = gtThree;
	}

	/**
	 * Implementation di {@link ArrayAdapter} nel quale si inietta la
	 * {@link View}.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ListView passes a recycled convertView when one is available, or null when a new row
		// must be created.
		return getViewOptimize(position, convertView, parent);
	}

	/**
	 * Implementazione del meccanismo di ottimizzazione del rendering delle
	 * righe della List utilizzando un <code>holder<code> per l'oggetto
	 * nella lista.
	 * 
	 * @param position
	 *            posizione della riga
	 * @param convertView
	 *            {@link View} di conversione
	 * @param parent
	 *            {@link ViewGroup} di {@link Window}
	 * @return returna la {@link View} presente in tutti gli <i>include</i>
	 */
	public View getViewOptimize(int position, View convertView, ViewGroup parent) {
		// View reference
		ViewHolder viewHolder;

		// Se non esiste una View, se ne crea una altrimento aggiorno solamente
		// la View dei campi necessari
		if (convertView == null) {

			// Posso accedere direttamente al LayoutInflater che inietta le
			// View della riga contenute nel file XML
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Null is tested first because unboxing a null Boolean in !gtThree would throw. The
			// three branches differ only in the layout and view ids they use.
			if (gtThree == null) {
				// With a null parent the inflated row is attached to nothing; the ListView adds it
				// itself after getView returns.
				convertView = inflater.inflate(R.layout.row_window_le_two, null);

				// Salvo in un holder in modo da poter aggirnare solamente i
				// campi della View
				viewHolder = new ViewHolder();
				viewHolder.numberTitle = (TextView) convertView
						.findViewById(R.id.titleNumberText_le_two);
				viewHolder.topTitle = (TextView) convertView
						.findViewById(R.id.titleTopText_le_two);
				viewHolder.bottomTitle = (TextView) convertView
						.findViewById(R.id.titleBottomText_le_two);
				// The holder travels with the view as its tag, so a recycled view needs no further
				// findViewById calls.
				convertView.setTag(viewHolder);
			} else {
				if (!gtThree) {
					convertView = inflater.inflate(R.layout.row_window_e_three, null);

					// Salvo in un holder in modo da poter aggirnare solamente i
					// campi della View
					viewHolder = new ViewHolder();
					viewHolder.numberTitle = (TextView) convertView
							.findViewById(R.id.titleNumberText_e_three);
					viewHolder.topTitle = (TextView) convertView
							.findViewById(R.id.titleTopText_e_three);
					viewHolder.bottomTitle = (TextView) convertView
							.findViewById(R.id.titleBottomText_e_three);
					convertView.setTag(viewHolder);
				} else {
					convertView = inflater.inflate(R.layout.row_window_gt_three, null);

					// Salvo in un holder in modo da poter aggirnare solamente i
					// campi della View
					viewHolder = new ViewHolder();
					viewHolder.numberTitle = (TextView) convertView
							.findViewById(R.id.titleNumberText);
					viewHolder.topTitle = (TextView) convertView
							.findViewById(R.id.titleTopText);
					viewHolder.bottomTitle = (TextView) convertView
							.findViewById(R.id.titleBottomText);
					convertView.setTag(viewHolder);
				}
			}
		} else {
			// A recycled row always carries a ViewHolder for the matching layout, because only
			// this method sets the tag and gtThree is fixed for the adapter's life.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Ottengo i dati dello sportello, per la posizione richiesta
		Window window = getItem(position);

		// Setto i contenuti della View
		viewHolder.numberTitle.setText(window.getLettera());
		// Every row rewrites all three fields, so no text from a recycled view's previous item can
		// remain.
		viewHolder.topTitle.setText(window.getNome());
		viewHolder.bottomTitle.setText(window.getInfo());

		return convertView;
	}

	/**
	 * Classe privata per cache-are i valori della {@link List} evitando di
	 * duplicare elementi ad ogni layout pass.
	 */
	private class ViewHolder {
		/**
		 * Filled once per inflated row with that layout's three TextViews and never reassigned
		 * afterwards.
		 */
		public TextView topTitle;
		public TextView bottomTitle;
		public TextView numberTitle;
	}
}
