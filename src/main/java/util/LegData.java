/*
 * Prints one tab-separated line per legislator from the ontology client: the name, then three
 * identifiers.
 */
package util;

import java.util.ArrayList;

import ont.NHOntologyClientInterface;

public class LegData {

	public static void main(String[] args) {
		NHOntologyClientInterface ont1 = new NHOntologyClientInterface();
		ArrayList<Legislator> legs = ont1.getAllLegislators();
		for (Legislator leg : legs) {
			System.out.println(leg.getName() + "\t" + leg.getVoteSmartID() + "\t" + leg.getId() + "\t"
					+ leg.getTransparencyDataID());
		}
	}

}
