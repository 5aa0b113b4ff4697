/*
 * Renders a ticket as a 550 by 488 pixel ARGB bitmap for printing, drawing black text lines from
 * top to bottom: a fixed header, the window name, an optional substitute-ticket notice, the ticket
 * code in large type, the agency name and the ticket date. Each centred line measures its text
 * with getTextBounds and starts at half of the width left over. The bitmap is kept in a static
 * field that every call replaces. Any failure is logged and rethrown as StringToBmpException.
 */
package it.brirorel.ticketdispenser.util.converter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import it.brirorel.ticketdispenser.exception.Converter.StringToBmpException;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.bean.Ticket;
import it.brirorel.ticketdispenser.util.bean.Window;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

/**
 * Classe di conversione da {@link Ticket} a {@link Bitmap}.
 */
public class TicketToBmp {

	// Imagine in cui stampare il testo
	private static Bitmap image;

	/**
	 * Metodo di conversione
	 * 
	 * @param sportello
	 *            {@link Window}
	 * @param agency
	 *            testo di intestazione
	 * @param ticket
	 *            {@link Ticket}
	 * @return {@link Bitmap} stampabile
	 * @throws StringToBmpException
	 */
	public static Bitmap convert(Agency agency, Window sportello, Ticket ticket)
			throws StringToBmpException {
		try {
			MyLogger.info(
					"TicketToBmp",
					"convert",
					"Inizio conversione con [agency]:[" + agency
							+ "], [sportello]:[" + sportello + "], [ticket]:["
							+ ticket + "]");

			image = Bitmap.createBitmap(550, 488, Bitmap.Config.ARGB_8888);
			// create a canvas where to draw on
			Canvas cs = new Canvas(image);
			int x;

			MyLogger.info("TicketToBmp", "convert", "Stampa titolo");

			// initialize a Paint object for the title
			Paint tPaint = new Paint();
			tPaint.setTextSize(34);
			tPaint.setColor(Color.BLACK);
			tPaint.setStyle(Style.FILL);
			Rect bounds = new Rect();
			// Inizializzo una stringa per il testo
			String testo = "AZIENDA ESEMPIO";
			// Ottengo localizzazione del testo sull'imagine virtuale
			tPaint.getTextBounds(testo, 0, testo.length(), bounds);
			// Centring example: text 300 pixels wide starts at (550 - 300) / 2 = 125. The y
			// argument of drawText is the baseline, not the top of the text.
			x = (image.getWidth() - bounds.width()) / 2;
			// draw the string
			cs.drawText(testo, x, 31, tPaint);

			MyLogger.info("TicketToBmp", "convert", "Stampa sportello");

			// initialize a Paint object for the window name
			Paint tPaint1 = new Paint();
			tPaint1.setTextSize(30);
			tPaint1.setColor(Color.BLACK);
			tPaint1.setStyle(Style.FILL);
			Rect bounds1 = new Rect();
			// Inizializzo una stringa per il testo
			String testo1 = "";
			// With no window, both the window line and the agency line fall back to a placeholder,
			// and agency is never read.
			if (sportello != null)
				testo1 = sportello.getNome();
			else
				testo1 = "SPORTELLO PROVA";
			// Ottengo localizzazione del testo sull'imagine virtuale
			tPaint1.getTextBounds(testo1, 0, testo1.length(), bounds1);
			x = (image.getWidth() - bounds1.width()) / 2;
			// draw the string
			cs.drawText(testo1, x, 71, tPaint1);

			// A five-character code adds a third line at baseline 111, reusing tPaint1 and
			// bounds1, and getTextBounds overwrites the earlier measurement in bounds1. A null
			// code throws here, and the method then fails with StringToBmpException.
			if (ticket.getCodice().length() == 5) {
				// Se è un ticket da 5 lettere devo stampare il testo secondario
				// Inizializzo una stringa per il testo
				String testo2 = "TICKET SOSTITUTIVO";
				// Ottengo localizzazione del testo sull'imagine virtuale
				tPaint1.getTextBounds(testo2, 0, testo2.length(), bounds1);
				x = (image.getWidth() - bounds1.width()) / 2;
				// draw the string
				cs.drawText(testo2, x, 111, tPaint1);
			}

			MyLogger.info("TicketToBmp", "convert", "Stampa numero");

			// initialize a Paint object for the ticket number
			Paint tPaint2 = new Paint();
			// The same five-character test picks a smaller size for the code drawn at baseline
			// 307: 190 instead of 240.
			if (ticket.getCodice().length() == 5) {
				tPaint2.setTextSize(190);
			} else {
				tPaint2.setTextSize(240);
			}
			tPaint2.setColor(Color.BLACK);
			tPaint2.setStyle(Style.FILL);
			Rect bounds2 = new Rect();
			// Ottengo localizzazione del testo sull'imagine virtuale
			tPaint2.getTextBounds(ticket.getCodice(), 0, ticket.getCodice()
					.length(), bounds2);
			x = (image.getWidth() - bounds2.width()) / 2;
			// draw the string
			cs.drawText(ticket.getCodice(), x, 307, tPaint2);

			MyLogger.info("TicketToBmp", "convert", "Stampa agenzia");

			// initialize a Paint object for the agency name
			Paint tPaint3 = new Paint();
			tPaint3.setTextSize(28);
			tPaint3.setColor(Color.BLACK);
			tPaint3.setStyle(Style.FILL);
			Rect bounds3 = new Rect();
			// Inizializzo una stringa per il testo
			String testo3 = "";
			// The choice depends on whether sportello is null. When it is not, agency must be
			// non-null, or the call throws and the method fails with StringToBmpException.
			if (sportello != null)
				testo3 = agency.getName();
			else
				testo3 = "SPORTELLO PROVA";
			// Ottengo localizzazione del testo sull'imagine virtuale
			tPaint3.getTextBounds(testo3, 0, testo3.length(), bounds3);
			// draw the string
			x = 25;
			// The agency and date lines are not centred; they are left aligned at the fixed x
			// positions 25 and 180.
			cs.drawText(testo3, x, 372, tPaint3);

			MyLogger.info("TicketToBmp", "convert", "Stampa data");

			// initialize a Paint object for the date
			Paint tPaint4 = new Paint();
			tPaint4.setTextSize(24);
			tPaint4.setColor(Color.BLACK);
			tPaint4.setStyle(Style.FILL);
			Rect bounds4 = new Rect();
			// Ottengo localizzazione del testo sull'imagine virtuale
			tPaint4.getTextBounds(ticket.getData(), 0,
					ticket.getData().length(), bounds4);
			// draw the string
			x = 180;
			cs.drawText(ticket.getData(), x, 434, tPaint4);

			// The caller receives the bitmap currently held in the static field. A later convert
			// call assigns a new bitmap to the field and leaves this returned one unchanged.
			return image;
		} catch (Exception ex) {
			MyLogger.error("TicketToBmp", "convert",
					"Impossibile convertire il testo in immagine: [" + ex.getMessage() + "]");
			// The original exception is not attached. Only its message goes to the log, and the
			// caller sees a fixed message.
			throw new StringToBmpException(
					"Impossibile convertire il testo in immagine");
		}
	}

}
