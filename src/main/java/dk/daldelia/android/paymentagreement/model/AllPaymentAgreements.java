/*
 * REST API model holding the actions available for payment agreements, as strings, together with
 * the agreements grouped into sections.
 */
package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

	public class AllPaymentAgreements implements RestApiModel
	{
		private static final long serialVersionUID = 1L;

		private ArrayList<String> availableActions = new ArrayList<String>();

		public ArrayList<String> getAvailableActions()
		{
			return availableActions;
		}

		public void setAvailableActions(ArrayList<String> availableActions)
		{
			this.availableActions = availableActions;
		}

		public ArrayList<PaymentAgreementSection> getAllPaymentAgreements()
		{
			return allPaymentAgreements;
		}

		public void setAllPaymentAgreements(ArrayList<PaymentAgreementSection> allPaymentAgreements)
		{
			this.allPaymentAgreements = allPaymentAgreements;
		}

		/**
		 * Both lists start empty, so a getter returns null only if a setter stored null.
		 */
		ArrayList<PaymentAgreementSection> allPaymentAgreements = new ArrayList<PaymentAgreementSection>();

	}
