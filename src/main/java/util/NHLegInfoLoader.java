/*
 * Reads pipe-delimited table exports from the directory under Driver.baseDirectory and turns each
 * record into an ontology resource by calling
 * NHOntologyClientInterface.createResourceAndPopulateWithMap with a class name and a map from
 * property names to column values. loadGenCourtTables must run first because it sets the directory
 * that every loader puts in front of its file name. It then loads the roll-call history table.
 * Most loaders split each line on '|', walk the fields in steps of one record width, and skip any
 * record whose first field is empty. A missing file prints a stack trace and ends that loader.
 * getBillInfoFromWeb separately fetches a bill status page and prints its text.
 */
package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Scanner;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.htmlparser.parserapplications.StringExtractor;
import org.htmlparser.util.ParserException;

public class NHLegInfoLoader{
    
    Hashtable<Integer, String> codeToStatusHT = new Hashtable<Integer, String>();
    Hashtable<String, Integer> statusToCodeHT = new Hashtable<String, Integer>();
    
    Hashtable<Integer, String> codeToCommitteeHT = new Hashtable<Integer, String>();
    
    /**
     * Stays empty until loadGenCourtTables sets it to the absolute path of Driver.baseDirectory.
     * Each loader appends "/" and a fixed table file name to it.
     */
    String directory = "";
    /**
     * Set once by the constructor and shared by all loaders. Every parsed record is created as a
     * resource through this client.
     */
    NHOntologyClientInterface ont;
    
    public NHLegInfoLoader(NHOntologyClientInterface initOnt){
        ont = initOnt;
    }
    
    /**
     * Builds the status page address by appending billNum as it is, plus a fixed session-year
     * parameter. It extracts the page text with the htmlparser StringExtractor and prints that
     * text line by line. Nothing is returned or stored in the ontology.
     */
    public void getBillInfoFromWeb(String billNum){
        System.out.println("in get bill");
        String url = "http://www.gencourt.state.nh.us/bill_status/bill_status.aspx?lsr=" + billNum + "&sy=2012";
        System.out.println("getting URL");
        StringExtractor getter = new StringExtractor(url);
        System.out.println("got URL");
        String text = "";
        try {
            // If parsing fails, text stays "" and the printing loop below does nothing.
            text = getter.extractStrings(true);
        } catch (ParserException e) {
            e.printStackTrace();
        }
        Scanner billinfo = new Scanner(text);
        while(billinfo.hasNext()){
            System.out.println(billinfo.nextLine());
        }
    }

    /**
     * Sets directory first, so the loaders read from the right folder. Of the loaders, only the
     * roll-call history table is loaded from here.
     */
    public void loadGenCourtTables(){
        Driver.getInstance();
        directory = Driver.baseDirectory.getAbsolutePath();
        loadRollCallHistory();
    }
    /**
     * Each senate-district record has four columns (county, district, ward, town), which become
     * the four properties of a SenateDistrict resource.
     */
    private void loadSenateDistricts(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblsenatedistricts.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                // The pipe is wrapped in a character class because a bare "|" in a regex means
                // alternation. Java's split also drops trailing empty strings, so a record whose
                // last columns are blank yields fewer parts.
                String[] parts = line.split("[|]");
                // The loop steps by the record width, so "a|b|c|d|e|f|g|h" gives two records, at i
                // = 0 and i = 4. A final partial record throws ArrayIndexOutOfBoundsException,
                // which the FileNotFoundException handler does not catch.
                for(int i = 0; i < parts.length; i+=4){
                    // A line starting with "|" has an empty first part, so that record is skipped
                    // without creating a resource.
                    if(parts[i].length() == 0) continue;
                    String county = parts[i+0];
                    String district = parts[i+1];
                    String ward = parts[i+2];
                    String town = parts[i+3];
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("hasCountyCode", county);
                    values.put("hasDistrictCode", district);
                    values.put("hasWard", ward);
                    values.put("hasTown", town);
                    ont.createResourceAndPopulateWithMap("SenateDistrict", values);
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * Roll-call history records are 14 columns wide, but only the first six are read: year,
     * chamber, sequence number, employee number, condensed bill number and vote. Each value is
     * trimmed of surrounding whitespace before it is stored.
     */
    private void loadRollCallHistory(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblrollcallhistory.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                for(int i = 0; i < parts.length; i+=14){
                    if(parts[i].length() == 0) continue;
                    String year = parts[i+0];
                    String chamber = parts[i+1];
                    String seqNum = parts[i+2];
                    String employeeNum = parts[i+3];
                    String billNumAbbrev = parts[i+4];
                    String vote = parts[i+5];
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("hasCondensedBillNo", billNumAbbrev.trim());
                    values.put("hasEmployeeNo", employeeNum.trim());
                    values.put("hasLegislativeBody", chamber.trim());
                    values.put("hasSessionYear", year.trim());
                    values.put("hasVoteSequenceNumber", seqNum.trim());
                    values.put("hasVote", vote.trim());
                    ont.createResourceAndPopulateWithMap("RollCallHistory", values);
                    // The whole source line is printed once for each record created from it.
                    System.out.println(line);
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Summary records have ten required columns: year, chamber, sequence, date, bill, yeas, nays,
     * present, absent and first abbreviated title. Up to four optional trailing columns follow,
     * chosen by how many parts split returned.
     */
    private void loadRollCallSummary(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblrollcallsummary.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                for(int i = 0; i < parts.length; i+=14){
                    if(parts[i].length() == 0) continue;
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    String year = parts[i+0];
                    String chamber = parts[i+1];
                    String seqNum = parts[i+2];
                    String date = parts[i+3];
                    String billNumAbbrev = parts[i+4];
                    String yeas = parts[i+5];
                    String nays = parts[i+6];
                    String present = parts[i+7];
                    String absent = parts[i+8];
                    String titleAbbrev1 = parts[i+9];
                    // Because split drops trailing empty columns, the part count shows how far the
                    // data reaches. For example, 12 parts store the second abbreviated title and
                    // the question motion but no full titles, and 14 parts also store title 1 and
                    // title 2.
                    if(parts.length > 10){
                        String titleAbbrev2 = parts[i+10];
                        values.put("hasAbbreviatedTitle2", titleAbbrev2);
                        String questionMotion = parts[i+11];
                        values.put("hasQuestionMotion", questionMotion);
                        if(parts.length > 12){
                            String title1 = parts[i+12];
                            values.put("hasTitle1", title1);
                            if(parts.length == 14){
                                String title2 = parts[i+13];
                                values.put("hasTitle2", title2);
                            }
                        }
                    }
                    // The required columns are put after the optional ones. The map's final
                    // contents are the same whichever order the puts happen in.
                    values.put("hasAbbreviatedTitle1", titleAbbrev1);
                    values.put("hasAbsent", absent);
                    values.put("hasCondensedBillNo", billNumAbbrev);
                    values.put("hasLegislativeBody", chamber);
                    values.put("hasNays", nays);
                    values.put("hasPresent", present);
                    values.put("hasSessionYear", year);
                    values.put("hasVoteDate", date);
                    values.put("hasVoteSequenceNumber", seqNum);
                    values.put("hasYeas", yeas);
                    
                    ont.createResourceAndPopulateWithMap("RollCallSummary", values);

                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Sponsor records are five columns: year, LSR, LSR sequence, employee number and prime-sponsor
     * flag.
     */
    private void loadSponsors(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tbllsrsponsors.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                for(int i = 0; i < parts.length; i+=5){
                    if(parts[i].length() == 0) continue;
                    String year = parts[i+0];
                    String lsr = parts[i+1];
                    String lsrSeq = parts[i+2];
                    String employee = parts[i+3];
                    String prime = parts[i+4];
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("hasEmployeeNo", employee);
                    values.put("hasLSR", lsr);
                    values.put("hasLSRSequenceNo", lsrSeq);
                    values.put("hasPrimeSponsor", prime);
                    values.put("hasSessionYear", year);
                    ont.createResourceAndPopulateWithMap("Sponsor", values);
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Legislation records are 37 columns wide. The first 12 describe the request and bill, the
     * next 16 hold paired House and Senate status data, and the last nine hold general status,
     * hearing, report and referral codes.
     */
    private void loadLegislation(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tbllsrs.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                
                String[] parts = line.split("[|]");
                
                // a record with a line break in it continues on the next line
                if(parts.length != 37){
                    // The continuation is joined with nothing in between, so the line break itself
                    // is dropped. Only one following line is joined. If the file ends first,
                    // nextLine throws and the general handler below stops the load.
                    line += input.nextLine();
                    parts = line.split("[|]");
                }
                for(int i = 0; i < parts.length; i+=37){
                    if(parts[i].length() == 0) continue;
                    // Year, LSR and bill type must be numeric. A non-numeric value throws
                    // NumberFormatException, which is caught below and ends the whole file, not
                    // just this record.
                    int year = Integer.valueOf(parts[i+0]);
                    int lsr = Integer.valueOf(parts[i+1]);
                    String title = parts[i+2];
                    String chamber = parts[i+3];
                    int type = Integer.valueOf(parts[i+4]);
                    String appropriationCode = parts[i+5];
                    String fiscalImpactCode = parts[i+6];
                    String localCode = parts[i+7];
                    String fullLSR = parts[i+8];
                    String fullBillNum = parts[i+9];
                    String abbrevBillNum = parts[i+10];
                    String chapterNum = parts[i+11];
                    
                    // Each read uses parts[i + 1 + index] before index is incremented. Starting
                    // from 11, the House referral code is column 12, the House amended flag is
                    // column 19, and the eight Senate fields are columns 20 to 27.
                    int index = 11;
                    //House data
                    String committeeReferralHouse = parts[i+1+index];
                    index++;
                    String committeeCurrentHouse = parts[i+1+index];
                    index++;
                    String introductionDateHouse = parts[i+1+index];
                    index++;
                    String statusCodeHouse = parts[i+1+index];
                    index++;
                    String statusDateHouse = parts[i+1+index];
                    index++;
                    String dueDateHouse = parts[i+1+index];
                    index++;
                    String floorDateHouse = parts[i+1+index];
                    index++;
                    String amendedHouse = parts[i+1+index];
                    index++;
                    //Senate Data
                    String committeeReferralSenate = parts[i+1+index];
                    index++;
                    String committeeCurrentSenate = parts[i+1+index];
                    index++;
                    String introductionDateSenate = parts[i+1+index];
                    index++;
                    String statusCodeSenate = parts[i+1+index];
                    index++;
                    String statusDateSenate = parts[i+1+index];
                    index++;
                    String dueDateSenate = parts[i+1+index];
                    index++;
                    String floorDateSenate = parts[i+1+index];
                    index++;
                    String amendedSenate = parts[i+1+index];
                    index++;
                    // The trailing fields continue the same count: general status is column 28,
                    // the three hearing fields are 29 to 31, the reporting, majority and minority
                    // codes are 32 to 34, re-referred is 35 and retained is 36, the last of the
                    // 37.
                    String generalStatusCode = parts[i+1+index];
                    index++;
                    String latestCommitteeHearingCode = parts[i+1+index];
                    index++;
                    String latestCommitteeHearingDate = parts[i+1+index];
                    index++;
                    String latestCommitteeHearingPlace = parts[i+1+index];
                    index++;
                    String latestCommitteeReportingCode = parts[i+1+index];
                    index++;
                    String latestMajorityReportCode = parts[i+1+index];
                    index++;
                    String latestMinorityReportCode = parts[i+1+index];
                    index++;
                    String reReferred = parts[i+1+index];
                    index++;
                    String retained = parts[i+1+index];
                    
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    System.out.println("added "+chamber+" for "+abbrevBillNum);
                    values.put("hasLegislativeBody", chamber);
                    values.put("hasAppropriationCode", appropriationCode);
                    // Bill type, and session year further down, are stored as Integer objects,
                    // while every other value stays the raw column string.
                    values.put("hasBillType", type);
                    values.put("hasChapterNo", chapterNum);
                    values.put("hasCondensedBillNo", abbrevBillNum);
                    values.put("hasExpandedBillNo", fullBillNum);
                    values.put("hasFiscalImpactCode", fiscalImpactCode);
                    values.put("hasFullLSR", fullLSR);
                    values.put("hasGeneralStatusCode", generalStatusCode);
                    values.put("hasHouseAmended", amendedHouse);
                    values.put("hasHouseCommitteeReferralCode", committeeReferralHouse);
                    values.put("hasHouseCurrentCommitteeCode", committeeCurrentHouse);
                    values.put("hasHouseDateIntroduced", introductionDateHouse);
                    values.put("hasHouseDueDate", dueDateHouse);
                    values.put("hasHouseFloorDate", floorDateHouse);
                    values.put("hasHouseStatusCode", statusCodeHouse);
                    values.put("hasHouseStatusDate", statusDateHouse);
                    values.put("hasLatestCommitteeHearingCode", latestCommitteeHearingCode);
                    values.put("hasLatestCommitteeHearingDate", latestCommitteeHearingDate);
                    values.put("hasLatestCommitteeHearingPlace", latestCommitteeHearingPlace);
                    values.put("hasLatestMajorityReportCode", latestMajorityReportCode);
                    values.put("hasLatestMinorityReportCode", latestMinorityReportCode);
                    values.put("hasLatestReportingCommitteeCode", latestCommitteeReportingCode);
                    values.put("hasLocalCode", localCode);
                    values.put("hasLSRTitle", title);
                    values.put("hasRereferred", reReferred);
                    values.put("hasSenateAmended", amendedSenate);
                    values.put("hasSenateCommitteeReferralCode", committeeReferralSenate);
                    values.put("hasSenateCurrentCommitteeCode", committeeCurrentSenate);
                    values.put("hasSenateDueDate", dueDateSenate);
                    values.put("hasSenateFloorDate", floorDateSenate);
                    values.put("hasSenateStatusCode", statusCodeSenate);
                    values.put("hasSenateStatusDate", statusDateSenate);
                    values.put("hasSessionYear", year);
                    values.put("hasRetained", retained);
                    values.put("hasSenateDateIntroduced", introductionDateSenate);
                    
                    ont.createResourceAndPopulateWithMap("Legislation", values);
                    
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Legislator records are up to 15 columns: employee number, last, first and middle names,
     * chamber, seat, county, district, party, two address lines, city, state, zip and email.
     */
    private void loadLegislators(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tbllegislators.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                for(int i = 0; i < parts.length; i+=15){
                    if(parts[i].length() == 0) continue;
                    String employee = parts[i+0];
                    String lastname = parts[i+1];
                    String firstname = parts[i+2];
                    String middlename = parts[i+3];
                    String chamber = parts[i+4];
                    String seatNum = parts[i+5];
                    String county = parts[i+6];
                    String district = parts[i+7];
                    String party = parts[i+8];
                    String street = parts[i+9];
                    String address2 = parts[i+10];
                    String city = parts[i+11];
                    String state = parts[i+12];
                    String zip = parts[i+13];
                    String email = "";
                    // A legislator with no email yields only 14 parts, because split drops the
                    // trailing empty column, so email stays "" and is still stored.
                    if(parts.length == 15){
                        email = parts[i+14];
                    }
                    
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("hasAddress2", address2);
                    values.put("hasCity", city);
                    values.put("hasCountyCode", county);
                    values.put("hasDistrict", district);
                    values.put("hasEMailAddress1", email);
                    values.put("hasEmployeeNo", employee);
                    values.put("hasFirstName", firstname);
                    values.put("hasLastName", lastname);
                    values.put("hasLegislativeBody", chamber);
                    values.put("hasMiddleName", middlename);
                    values.put("hasParty", party);
                    values.put("hasSeatNo", seatNum);
                    values.put("hasState", state);
                    values.put("hasStreet", street);
                    values.put("hasZipCode", zip);
                    ont.createResourceAndPopulateWithMap("Legislator", values);
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }

    }
    
    /**
     * Uses the same four-column layout as the senate districts but creates HouseDistrict
     * resources.
     */
    private void loadHouseDistricts(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblhousedistricts.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                for(int i = 0; i < parts.length; i+=4){
                    if(parts[i].length() == 0) continue;
                    String county = parts[i+0];
                    String district = parts[i+1];
                    String ward = parts[i+2];
                    String town = parts[i+3];
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("hasCountyCode", county);
                    values.put("hasDistrictCode", district);
                    values.put("hasWard", ward);
                    values.put("hasTown", town);
                    ont.createResourceAndPopulateWithMap("HouseDistrict", values);
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Each line holds exactly one record: a code and its description. There is no stride and no
     * empty-field skip.
     */
    private void loadGeneralStatusCodes(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblgeneralstatuscodes.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                // i is fixed at 0, so any columns after the second are ignored. A line with fewer
                // than two parts throws ArrayIndexOutOfBoundsException.
                int i = 0;
                String code = parts[i+0];
                String status = parts[i+1];
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("hasGeneralCode", code);
                values.put("hasGeneralDescription", status);
                ont.createResourceAndPopulateWithMap("GeneralStatusCode", values);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Docket records are seven columns: year, LSR, expanded bill number, status date, condensed
     * bill number, chamber and description.
     */
    private void loadDocket(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tbldocket.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                for(int i = 0; i < parts.length; i+=7){
                    if(parts[i].length() == 0) continue;
                    String year = parts[i+0];
                    String lsr = parts[i+1];
                    String billNum = parts[i+2];
                    String statusDate = parts[i+3];
                    String billNumAbbrev = parts[i+4];
                    String chamber = parts[i+5];
                    String description = parts[i+6];
                    
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("hasDescription", description);
                    values.put("hasCondensedBillNo", billNumAbbrev);
                    values.put("hasExpandedBillNo", billNum);
                    values.put("hasLegislativeBody", chamber);
                    values.put("hasLSR", lsr);
                    values.put("hasSessionYear", year);
                    values.put("hasStatusDate", statusDate);
                    ont.createResourceAndPopulateWithMap("Docket", values);
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * One county per line, in the column order code, name, abbreviation. The name is stored under
     * hasCountyDescription.
     */
    private void loadCounties(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblcounty.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                int i = 0;
                String code = parts[i+0];
                String name = parts[i+1];
                String abbrev = parts[i+2];
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("hasCountyCode", code);
                values.put("hasCountyAbbreviation", abbrev);
                values.put("hasCountyDescription", name);
                ont.createResourceAndPopulateWithMap("County", values);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * One committee per line, with the same code, name, abbreviation order as the county table.
     */
    private void loadCommittees(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblcommittees.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                int i = 0;
                String code = parts[i+0];
                String name = parts[i+1];
                String abbrev = parts[i+2];
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("hasCommitteeCode", code);
                values.put("hasCommitteeAbbreviation", abbrev);
                values.put("hasCommitteeName", name);
                ont.createResourceAndPopulateWithMap("Committee", values);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }
    
    /**
     * One chamber status code per line: a code and its description. These become StatusCode
     * resources, separate from the general status codes.
     */
    private void loadStatusCodes(){
        File dataFile;
        try{
            dataFile = new File(directory+"/tblbodystatuscodes.txt");
            System.out.println(dataFile);
            Scanner input = new Scanner(dataFile);
            while(input.hasNext()){
                String line = input.nextLine();
                String[] parts = line.split("[|]");
                int i = 0;
                String code = parts[i+0];
                String status = parts[i+1];
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("hasBodyStatusCode", code);
                values.put("hasStatusDescription", status);
                ont.createResourceAndPopulateWithMap("StatusCode", values);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
    }

}
