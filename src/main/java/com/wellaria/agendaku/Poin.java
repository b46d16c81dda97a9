/*
 * Fragment screen for activating a card and choosing a payment type. onCreateView inflates the
 * layout, wires the activation submit button, then fills the payment spinner and swaps the input
 * fields as the selection changes. On submit, activation builds a '#'-separated string from the
 * email, card and PIN fields and shows a toast naming the phone number from GeneralTools.
 */
package com.wellaria.agendaku;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.wellaria.agendaku.tools.GeneralTools;

import java.util.ArrayList;

public class Poin extends Fragment{

	Button bActivate, bPayment;
	ArrayAdapter<String> dataAdapter;
	Spinner paymentType;
	ArrayList<EditText> alEditText;

	/**
	 * The context argument is ignored; every call returns a fresh instance with no arguments
	 * bundle.
	 */
	public static Fragment newInstance(Context ctx){

		return new Poin();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the container's layout params are not applied to the
		// root.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_poin_all, null);
		activate(root);
		adaApaDenganSpinner(root);
		return root;
	}

	/**
	 * Fills the spinner with two fixed options and rebuilds the children of poinLinearLayoutBox on
	 * each selection: PLN gives two single-line fields and Pulsa gives three.
	 */
	private void adaApaDenganSpinner(final ViewGroup root)
	{

		paymentType = (Spinner) root.findViewById(R.id.poinSpinnerPayment);

		ArrayList<String> sPaymentType = new ArrayList<String>();
		sPaymentType.add("PLN");
		sPaymentType.add("Pulsa");

		dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, sPaymentType);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentType.setAdapter(dataAdapter);

		// A Spinner reports its initial selection once laid out, so the PLN fields appear without
		// user input.
		paymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id)
			{
				EditText childEditText;
				LinearLayout ll;

				// Each branch clears the box before adding fields, so selections never stack. For
				// example, switching from PLN to Pulsa leaves exactly three fields, not five.
				if(paymentType.getItemAtPosition(position).toString().equals("PLN"))
				{
					ll = (LinearLayout) root.findViewById(R.id.poinLinearLayoutBox);
					ll.removeAllViews();

					for(int i=0;i<2;i++)
					{
						childEditText = new EditText(getActivity());
						childEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						childEditText.setSingleLine(true);
						childEditText.setHint("lullaby");
						ll.addView(childEditText);
					}
				}

				if(paymentType.getItemAtPosition(position).toString().equals("Pulsa"))
				{
					ll = (LinearLayout) root.findViewById(R.id.poinLinearLayoutBox);
					ll.removeAllViews();

					for(int i=0;i<3;i++)
					{
						childEditText = new EditText(getActivity());
						childEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						childEditText.setSingleLine(true);
						childEditText.setHint("lullaby");
						ll.addView(childEditText);
					}
					// The PLN branch falls through to the Pulsa test, which cannot match the same
					// item; Pulsa returns directly.
					return;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
	}

	/**
	 * The field text is read at click time, so the latest input is used.
	 */
	public void activate(ViewGroup root){
		
		final EditText email = (EditText) root.findViewById(R.id.poinEditTextEmail);
		final EditText pin = (EditText) root.findViewById(R.id.poinEditTextPin);
		final EditText kartu = (EditText) root.findViewById(R.id.poinEditTextNoKartu);

		Button aSubmit = (Button) root.findViewById(R.id.poinButtonSubmitActivate);
		aSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The format is AKTIF#email#card#pin; for example, with card 123 and PIN 9 the
				// string ends in #123#9.
				String s = "AKTIF#"+email.getText().toString()+"#"+kartu.getText().toString()+"#"+pin.getText().toString();
				String phoneNumber = GeneralTools.getAgendakuPhone(getActivity());
				Toast.makeText(getActivity(), "kirim ke: "+phoneNumber, Toast.LENGTH_LONG).show();
			}
		});
		
		
		
	}
	public void payment(ViewGroup root){
		Button pSubmit = (Button) root.findViewById(R.id.poinButtonSubmitPayment);
		Spinner pSpinner = (Spinner) root.findViewById(R.id.poinSpinnerPayment);
		pSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}

		});

		// A Spinner holds only one OnItemSelectedListener, so calling this after
		// adaApaDenganSpinner would replace the listener that rebuilds the input fields.
		pSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) { 			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}

		});
	}

}
