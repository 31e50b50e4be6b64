/*
 * Compares the users listed in a CSV report with the users of one workspace on a REST server,
 * writes the rows it cannot match to a diff CSV, and can create those users. main loads settings
 * through getPropValues and signs in through authenticatewithOctane, which builds the shared
 * static client1; that client's cookie store carries the session for every later request.
 * getusersdetails then loads the workspace users into userList. Any report row whose email matches
 * no userList entry is written to DiffFile, and when createSwitch says so it also goes through
 * createUser. createUser finds or posts a shared-space user, then PUTs that user's workspace roles
 * with one more role appended.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so all state is shared across one run of main, and getPropValues must
 * fill the settings before any request is built.
 */
public class CreateOctaneUsersWSHF {



    /**
     * Replaced on each authenticatewithOctane call; every request method uses whichever client was
     * built last, so a sign-in has to come before any of them.
     */
    static HttpClient client1 = null;
    static String Octaneurl = "";
    static String OCTANE_USER = "";
    /**
     * Filled by authenticatewithOctane from the text of the sign-in response.
     */
    static String LWSSO_COOKIE_KEY = "";
    /**
     * Empty until main builds it from Octaneurl; authenticatewithOctane posts the credentials to
     * this address.
     */
    static String TOKEN_REQUEST_URL = "";
    static String CLIENT_ID = "";
    static String CLIENT_SECRET = "";
    static String theWorkspace = "";
    static String csvfile = "";
    /**
     * Set to "," by main and used both for splitting report rows and for splitting the userList
     * entries.
     */
    static String delimiter = "";
    static String sharedSpace = "";
    /**
     * When this is "EMAIL" in any case, createUser uses the email as the new user's name;
     * otherwise SSODomain decides the name.
     */
    static String SSOField = "";
    static String roleSwitch = "";
    /**
     * Only the value "create", in any case, makes main create missing users; any other value just
     * writes the diff file.
     */
    static String createSwitch = "";
    static String inputReport = "";
    static String DiffFile ="";
    static String SSODomain = "";
    /**
     * Each entry is "id,first,last,name,email" joined by commas, as built by getusersdetails. main
     * reads index 4 as the email, so a comma inside an earlier field moves the email to a later
     * index.
     */
    static ArrayList<String> userList = new ArrayList<String>();

    /**
     * args[0] is the properties file path; with no argument, args[0] throws
     * ArrayIndexOutOfBoundsException before anything runs.
     */
    public static void main(String[] args) throws Exception {
        if (!getPropValues(args[0]))
            return;
        // Needs getPropValues to have run, since Octaneurl comes from the file; a base of X gives
        // X/authentication/sign_in.
        TOKEN_REQUEST_URL = Octaneurl+"/authentication/sign_in";
        delimiter = ",";
        try {
            System.out.println("Step 1: Authenticate with Client ID & Client Secret");
            System.out.println("********************************************************************************");
            boolean authed = authenticatewithOctane();

            if (authed) {
                int pos = CLIENT_ID.indexOf("_");
                if (pos >= 0)
                    CLIENT_ID.substring(0, pos);

                // get the workspace users in Octane
                System.out.println("");
                System.out.println("Workspace: " + theWorkspace + " Users: ");
                System.out.println("**********************************");
                // Loads every workspace user into the static userList once, before the report is
                // read, so each row below is checked against the same list.
                getusersdetails(userList);

                // loop through users in input report and compare
                System.out.println("");
                System.out.println("Reading Users from file: " + inputReport);
                System.out.println("****************************************");
                // FileWriter overwrites any existing DiffFile. The header names the first four
                // report columns, which createUser reads as key, full name, name and email.
                FileWriter diffWriter = new FileWriter(DiffFile);
                String newLine = System.getProperty("line.separator");
                diffWriter.write("key,FullName,username,emailAddress" + newLine);

                File file = new File(inputReport);
                BufferedReader br = new BufferedReader(new FileReader(file));
                // The first report line is treated as a header and skipped; on an empty file
                // readLine returns null and the loop never runs.
                br.readLine(); // read 1st line
                String st;
                while ((st = br.readLine()) != null) {
                    try {
                        // Plain split with no quote handling, which also drops trailing empty
                        // fields: "k,Full,user," gives three parts. The [3] read then throws, the
                        // catch below prints "Missing Data", and the row is neither compared nor
                        // written.
                        String[] Jirasplitstr = st.split(delimiter);
                        String Jiraemail = Jirasplitstr[3];
                        // check if email exists
                        boolean Found = false;
                        // Linear scan, so each row costs up to one comparison per workspace user;
                        // equalsIgnoreCase makes "A@x" match "a@x".
                        for (int i = 0; i < userList.size(); i++) {
                            String theuser = userList.get(i);
                            try {
                                String[] splitstr = theuser.split(delimiter);
                                String theemail = splitstr[4];

                                if (theemail.equalsIgnoreCase(Jiraemail)) {
                                    Found = true;
                                    System.out.println("-->User " + Jiraemail + " exists in Octane workspace");
                                    break;
                                }
                            } catch (Exception ex) {
                                // An entry with fewer than five fields is reported and skipped,
                                // and the scan goes on with the next entry.
                                System.out.println("Issue" + theuser);
                            }

                        }

                        // Unmatched rows go to the diff whatever createSwitch is; creation runs
                        // first, so a row is listed even when its creation fails.
                        if (!Found) {
                            if (createSwitch.equalsIgnoreCase("create"))
                                createUser(Jirasplitstr);

                            // Arrays.toString gives "[k, Full, user, a@x]"; stripping the brackets
                            // leaves "k, Full, user, a@x", so every field after the first starts
                            // with a space.
                            String outputstr = Arrays.toString(Jirasplitstr);
                            outputstr = outputstr.replaceAll("\\[", "");
                            outputstr = outputstr.replaceAll("\\]", "");
                            diffWriter.write(outputstr + newLine);
                        }
                    } catch (Exception ex) {
                        System.out.println("Missing Data:" + ex.getMessage());
                    }

                }
                // The writer and reader are closed only on the normal path; an exception reaching
                // the outer catch skips both closes.
                diffWriter.close();
                br.close();

            } else {
                System.out.println("Authentication Failed!!!!");
            }
            System.out.println("");
            System.out.println("Finished!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // **************************READ INPUT PROPERTIES***************************************
    public static boolean getPropValues(String propfile) throws IOException {
        boolean foundfile = false;

        try {
            // fails early when the properties file does not exist
            new FileInputStream(propfile).close();

            //*******************START OF GETTING PROPERTIES*****************************************************
            PropertiesConfiguration config = new PropertiesConfiguration();
            // Disabled before load so a value containing commas is kept as one string instead of
            // being split into a list.
            config.setDelimiterParsingDisabled(true);
            config.setListDelimiter(':');
            config.setFile(new File(propfile));
            config.load();

            // Unlike every other value, Octaneurl is not trimmed, so trailing spaces in the file
            // end up in every URL built from it.
            Octaneurl = config.getProperty("Octaneurl").toString();

            CLIENT_ID = config.getProperty("CLIENT_ID").toString().trim();
            CLIENT_SECRET = config.getProperty("CLIENT_SECRET").toString().trim();
            sharedSpace = config.getProperty("sharedSpace").toString().trim();
            theWorkspace = config.getProperty("theWorkspace").toString().trim();
            SSOField = config.getProperty("SSOField").toString().trim();
            SSODomain = config.getProperty("SSODomain").toString().trim();
            createSwitch = config.getProperty("createSwitch").toString().trim();
            DiffFile = config.getProperty("DiffFile").toString().trim();
            inputReport = config.getProperty("inputReport").toString().trim();
            foundfile = true;





        } catch (Exception e) {
            System.out.println("Exception: " +e );
        }

        return foundfile;
    }

    /**
     * Reads report columns 1 (full name), 2 (name) and 3 (email). It signs in again first so the
     * requests run on a fresh client, and it returns 0 on every path.
     */
    private static int createUser (String[] jirasplitstr){
        authenticatewithOctane();

        int res = 0;
        try {
            String email = jirasplitstr[3].toLowerCase().trim();
            String FirstLast = jirasplitstr[1].trim();
            String fname = FirstLast;
            String sname = FirstLast;
            // Splits the full name at the first space: "Ana Maria Lopez" gives first name "Ana"
            // and last name "Maria Lopez". With no space, or a space at index 0, both names are
            // the whole string.
            int pos = FirstLast.indexOf(" ");
            if (pos > 0) {
                sname = FirstLast.substring(pos + 1).trim();
                fname = FirstLast.substring(0, pos).trim();
            }

            String roleName = "roles";
            String name = jirasplitstr[2];
            StringEntity params2 = new StringEntity(
                    "{\"data\": [{\"email\": \"" + email + "\",\"first_name\": \"" + fname + "\",\"last_name\": \"" + sname + "\",\"name\": \"" + name + "\",\"password\": \"CHANGE_ME\",\"phone1\":\"555-010-0199\""+roleName+"\": {\"data\": [{\"type\": \"user_role\",\"id\": \"1008\"}]}}]}");
            String keyforSSO = "";

            if (SSOField.equalsIgnoreCase("EMAIL")) {
                keyforSSO = email;
                name = email;
                params2 = new StringEntity(
                        "{\"data\": [{\"email\": \"" + email + "\",\"first_name\": \"" + fname + "\",\"last_name\": \"" + sname + "\",\"name\": \"" + name + "\",\"password\": \"CHANGE_ME\",\"phone1\": \"-1\",\""+roleName+"\": {\"data\": [{\"type\": \"user_role\",\"id\": \"1008\"}]}}]}");
            } else if (SSODomain.length() > 0) {
                name += "@" + SSODomain;
                name = name.toLowerCase();

                params2 = new StringEntity(
                        "{\"data\": [{\"email\": \"" + email + "\",\"first_name\": \"" + fname + "\",\"last_name\": \"" + sname + "\",\"name\": \"" + name + "\",\"password\": \"CHANGE_ME\",\"phone1\": \"1\",\""+roleName+"\": {\"data\": [{\"type\": \"user_role\",\"id\": \"1008\"}]}}]}");

            }
            else
            {
                keyforSSO = name;
                // Only this branch prints the payload, with the password masked.
                System.out.println("{\"data\": [{\"email\": \"" + email + "\",\"first_name\": \"" + fname + "\",\"last_name\": \"" + sname + "\",\"name\": \"" + name + "\",\"password\": \"****\",\"phone1\": \"1\",\""+roleName+"\": {\"data\": [{\"type\": \"user_role\",\"id\": \"1008\"}]}}]}");
                params2 = new StringEntity(
                        "{\"data\": [{\"email\": \"" + email + "\",\"first_name\": \"" + fname + "\",\"last_name\": \"" + sname + "\",\"name\": \"" + name + "\",\"password\": \"CHANGE_ME\",\"phone1\": \"1\",\""+roleName+"\": {\"data\": [{\"type\": \"user_role\",\"id\": \"1008\"}]}}]}");

            }

            // get the first SS user id or create one
            String TheUserID = getOneuserdetails(sharedSpace, email);

            // An empty ID means a shared-space user is posted first; otherwise the existing user
            // only gets the workspace role added further down.
            if (TheUserID ==""){

                // Each new user gets a random password of its own, and the fields are escaped by
                // JSONObject.
                byte[] password = new byte[18];
                new SecureRandom().nextBytes(password);
                JSONObject newUser = new JSONObject().put("email", email).put("first_name", fname).put("last_name", sname).put("name", name)
                        .put("password", Base64.getUrlEncoder().encodeToString(password)).put("phone1", "-1");
                StringEntity paramsSSU =new StringEntity (new JSONObject().put("data", new JSONArray().put(newUser)).toString(), "UTF-8");
                HttpPost requestSSU = new HttpPost (Octaneurl+"/api/shared_spaces/"+sharedSpace+"/users");
                requestSSU.setEntity(paramsSSU);
                requestSSU.addHeader("content-type","application/json;charset=UTF-8");
                // The create response is printed only when querying again by email does not find
                // the user.
                BufferedReader brss = new BufferedReader (new InputStreamReader(client1.execute(requestSSU).getEntity().getContent()));
                String outputss;
                String respStrss = "";
                while ((outputss = brss.readLine()) != null) {
                    respStrss += outputss;
                }
                brss.close();
                //get the User id
                TheUserID = getOneuserdetails(sharedSpace, email);
                if(TheUserID !=""){
                    System.out.println("User:"+email+";"+TheUserID+"->Created in shared space->"+sharedSpace);
                }
                else {
                    System.out.println("User:"+email+"->Not created in shared space->"+sharedSpace+" "+respStrss);
                    // Stops before any workspace role update when the user still cannot be found.
                    return res;
                }



                // Resolves the id of the workspace_role entry that pairs theWorkspace with role
                // 1008.
                String roleWPdata = getRoleworkspacedata(1008);


                // Existing roles come back each followed by a comma, so appending the new role
                // keeps the list well formed: "{a}," plus "{b}" gives "{a},{b}", and with no
                // existing roles the list is just "{b}". The PUT body carries the existing roles
                // alongside the new one.
                String wkpss= getuserworkspacedata(TheUserID);

                wkpss += "{\"id\":\""+roleWPdata+"\",\"type\":\"workspace_role\"}";
                String updatepayload = "{\"data\": [{\"workspace_roles\": {\"data\": ["+wkpss+"]}}]}";
                // Signs in again before the update, so the PUT runs on a fresh client.
                authenticatewithOctane();
                updateuserworkspacedata(TheUserID, updatepayload);
                System.out.println("User:"+email+";"+TheUserID+"->Created in workspace->"+theWorkspace);

                // The new-user path returns here, so the code after the else runs only for users
                // that already existed.
                return res;
            }
            else{
                System.out.println("User: "+email+" ID:"+ TheUserID+ " exists in shared workspace: "+sharedSpace);

            }

            String wkpss= getuserworkspacedata(TheUserID);
            String roleWPdata = getRoleworkspacedata(1008);
            wkpss += "{\"id\":\""+roleWPdata+"\",\"type\":\"workspace_role\"}";
            String updatepayload = "{\"data\": [{\"workspace_roles\": {\"data\": ["+wkpss+"]}}]}";
            authenticatewithOctane();
            updateuserworkspacedata(TheUserID, updatepayload);
            System.out.println("User:"+email+";"+TheUserID+"->Created in workspace->"+theWorkspace);

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return  res;
    }

    /**
     * Returns each of the user's workspace_roles entries as JSON text followed by a comma, or an
     * empty string when there are none or a request fails.
     */
    private static String getuserworkspacedata(String theUserID) {
        int offset = 0;
        boolean more = true;
        int total = 0;
        int totalreturned = 0;
        String result = "";


        //Get workspaces data matching user
        while (more) {
            try {

                // The query text is the quoted expression id EQ followed by the ID, and it is
                // URL-encoded with the platform default charset, so spaces become "+".
                String thequery = "\"id EQ "+theUserID+"\"";

                String urlstr= URLEncoder.encode(thequery);
                HttpGet request21 = new HttpGet(Octaneurl+"/api/shared_spaces/"+ sharedSpace + "/users?fields=workspace_roles&query="+urlstr);

                request21.addHeader("content-type", "application/json");
                BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
                String output;
                String respStr = "";
                while ((output = br.readLine()) != null) {
                    respStr += output;
                }

                br.close();
                JSONObject jsonObjData = new JSONObject(respStr);
                // Counts requests rather than records and stops once that count reaches
                // total_count; a total_count of 0 or 1 gives a single pass.
                totalreturned++;
                total = Integer.parseInt(jsonObjData.get("total_count").toString());
                if (totalreturned >= total)
                    more = false;
                else
                    offset += 1;
                JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json2 = jsonArray.getJSONObject(i);




                    //Now parse the permission field
                    JSONObject jsonArrayobj = (JSONObject)json2.get("workspace_roles");

                    JSONArray jsonArrayWps = (JSONArray) jsonArrayobj.get("data");

                    for (int j = 0; j < jsonArrayWps.length(); j++) {
                        JSONObject jsonWP = (JSONObject) jsonArrayWps.get(j);
                        result +=  jsonWP.toString()+ ",";
                    }





                }
            } catch (Exception e) {
                // Any network, parse or missing-field error is printed and ends the loop, so the
                // method returns whatever was collected before it.
                System.out.println(e.getMessage());
                more = false;
            }


        }//end of while loop

        return result;
    }




    /**
     * Returns the id of the last matching workspace role, or an empty string when nothing matches
     * or the request fails.
     */
    private static String getRoleworkspacedata(int role) {
        int offset = 0;
        boolean more = true;
        int total = 0;
        int totalreturned = 0;
        String result = "";


        //Get workspaces data matching role
        while (more) {
            try {

                // Two conditions joined by ";", each a nested reference: the workspace with id
                // theWorkspace and the role with the given id.
                String thequery = "\"workspace EQ {id EQ "+theWorkspace+"}; role EQ {id EQ "+role+"}\"";


                String urlstr= URLEncoder.encode(thequery);
                HttpGet request21 = new HttpGet(Octaneurl+"/api/shared_spaces/"+ sharedSpace + "/workspace_roles?fields=role,workspace&query="+urlstr);

                request21.addHeader("content-type", "application/json");
                BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
                String output;
                String respStr = "";
                while ((output = br.readLine()) != null) {
                    respStr += output;
                }

                br.close();
                JSONObject jsonObjData = new JSONObject(respStr);
                totalreturned++;
                total = Integer.parseInt(jsonObjData.get("total_count").toString());
                if (totalreturned >= total)
                    more = false;
                else
                    offset += 1;
                JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json2 = jsonArray.getJSONObject(i);
                    // Overwritten on each pass, so with several matches the last one wins.
                    result = json2.get("id").toString();





                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                more = false;
            }


        }//end of while loop

        return result;
    }
    /**
     * Sends payload as a PUT to the users collection filtered by the ID query, reads the whole
     * response and discards it, and always returns an empty string.
     */
    private static String updateuserworkspacedata(String theUserID, String payload) {
        String result = "";

        try {
            //Update the workspace roles of the matching user
            StringEntity params = new StringEntity(payload);

            String thequery = "\"id EQ "+theUserID+"\"";

            String urlstr= URLEncoder.encode(thequery);

            HttpPut request21 = new HttpPut(Octaneurl+"/api/shared_spaces/"+ sharedSpace + "/users?&query="+urlstr);

            request21.addHeader("content-type", "application/json");
            request21.setEntity(params);
            // The response is read to the end before the method returns, and its content is not
            // checked.
            BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));

            String output;
            String respStr = "";
            while ((output = br.readLine()) != null) {

                respStr += output;
            }

            br.close();

            return result;

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }


        return result;
    }







    /**
     * Signs in with CLIENT_ID and CLIENT_SECRET; createUser calls this again before its own
     * requests.
     */
    private static boolean authenticatewithOctane() {

        boolean auth = false;

        try {
            HttpClients.createSystem();
            // Every call replaces client1 with a new client. Later requests reuse whatever session
            // cookies this client's default cookie store received from the sign-in response.
            // Returns true only when the sign-in answers 200 OK and no exception was thrown.
            client1 = HttpClientBuilder.create().build();

            HttpPost request1 = new HttpPost(TOKEN_REQUEST_URL);

            StringEntity params = new StringEntity("{\"client_id\": \"" + CLIENT_ID
                    + "\",\"client_secret\": \"" + CLIENT_SECRET + "\"}");
            request1.addHeader("content-type", "application/json");
            request1.setEntity(params);
            // toString() of the response holds the status line and headers, and the cookie values
            // below are cut out of that text. Any other status is printed and fails the sign-in.
            String code = client1.execute(request1).toString();
            if (!code.contains("HTTP/1.1 200 OK")) {
                System.out.println(code);
                return auth;
            }

            //Here we get the OCTANE_USER and LWSSO_COOKIE_KEY cookie values
            int pos = code.indexOf("OCTANE_USER=");
            int pos2 = code.indexOf(";", pos);
            OCTANE_USER = code.substring(pos + 12, pos2);

            pos = code.indexOf("LWSSO_COOKIE_KEY=");
            pos2 = code.indexOf(";", pos);
            LWSSO_COOKIE_KEY = code.substring(pos + 17, pos2);


            System.out.println("");
            // Reached only when the status check passed and both cookie values were cut out.
            auth = true;

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return auth;
    }

    /**
     * Looks up a shared-space user by exact email and returns the id of the last match, or an
     * empty string when there is none or the request fails.
     */
    private static String getOneuserdetails(String sharedspace, String useremail) {
        String ID = "";
        int offset = 0;
        boolean more = true;
        int total = 0;
        int totalreturned = 0;
        while (more) {
            try {
                // The value sits between "^" marks inside the quoted query; createUser passes the
                // email lower-cased and trimmed.
                String thequery = "\"email EQ ^" + useremail + "^\"";

                String urlstr= URLEncoder.encode(thequery);
                HttpGet request21 = new HttpGet(Octaneurl+"/api/shared_spaces/"+ sharedspace + "/users?fields=id,workspace_roles&query="+urlstr);

                request21.addHeader("content-type", "application/json");
                BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
                String output;
                String respStr = "";
                while ((output = br.readLine()) != null) {
                    respStr += output;
                }

                br.close();
                JSONObject jsonObjData = new JSONObject(respStr);
                totalreturned++;
                total = Integer.parseInt(jsonObjData.get("total_count").toString());
                if (totalreturned >= total)
                    more = false;
                else
                    offset += 1;
                JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json2 = jsonArray.getJSONObject(i);
                    ID = json2.get("id").toString();
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                more = false;
            }


        }//end of while loop

        return ID;
    }

    /**
     * Works like getOneuserdetails but matches on name and prints the raw response, the record
     * count and each id it finds.
     */
    private static String getOneusersWProlebyName(String sharedspace, String name) {
        String ID = "";
        int offset = 0;
        boolean more = true;
        int total = 0;
        int totalreturned = 0;
        while (more) {
            try {
                String thequery = "\"name EQ ^" + name + "^\"";

                String urlstr= URLEncoder.encode(thequery);
                HttpGet request21 = new HttpGet(Octaneurl+"/api/shared_spaces/"+ sharedspace + "/users?fields=id,workspace_roles&query="+urlstr);

                request21.addHeader("content-type", "application/json");
                BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
                String output;
                System.out.println("Output  .... ");
                String respStr = "";
                while ((output = br.readLine()) != null) {
                    respStr += output;
                    System.out.println(output);
                }

                br.close();
                JSONObject jsonObjData = new JSONObject(respStr);
                System.out.println("Number of Records:" + jsonObjData.get("total_count"));
                totalreturned++;
                total = Integer.parseInt(jsonObjData.get("total_count").toString());
                if (totalreturned >= total)
                    more = false;
                else
                    offset += 1;

                JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json2 = jsonArray.getJSONObject(i);
                    ID = json2.get("id").toString();
                    System.out.println(ID);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                more = false;
            }


        }//end of while loop

        return ID;
    }




    /**
     * Fetches the workspace users one per request (limit=1) and adds each to userList. The offset
     * grows by one after each page until the number of requests reaches total_count, so a
     * total_count of 3 asks for offsets 0, 1 and 2.
     */
    private static String getusersdetails(ArrayList<String> userList) {
        String wrkID = "";
        int offset = 0;
        boolean more = true;
        int total = 0;
        int totalreturned = 0;

        while (more) {
            try {

                HttpGet request21 = new HttpGet(Octaneurl+"/api/shared_spaces/"+ sharedSpace + "/workspaces/"+theWorkspace+"/workspace_users?fields=email,first_name,full_name,id,last_name,name,roles&limit=1" + "&offset=" + offset );

                request21.addHeader("content-type", "application/json");
                BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
                String output;
                String respStr = "";
                while ((output = br.readLine()) != null) {
                    respStr += output;
                }

                br.close();
                JSONObject jsonObjData = new JSONObject(respStr);
                totalreturned++;
                total = Integer.parseInt(jsonObjData.get("total_count").toString());
                if (totalreturned >= total)
                    more = false;
                else
                    offset += 1;

                JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json2 = jsonArray.getJSONObject(i);
                    // get throws when a field is absent, and that exception ends the whole loop,
                    // so the users after it are never loaded; a JSON null comes out as the text
                    // "null".
                    String ID = json2.get("id").toString();
                    String firstname = json2.get("first_name").toString();
                    String lastname = json2.get("last_name").toString();
                    String name = json2.get("name").toString();
                    String email = json2.get("email").toString();
                    System.out.println(ID+","+ firstname+","+ lastname+","+ name+","+ email);
                    // Same comma-joined layout as the printed line; main splits it on delimiter
                    // and reads the email at index 4.
                    userList.add(ID+","+ firstname+","+ lastname+","+ name+","+ email);

                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                more = false;
            }


        }//end of while loop

        // Always returns an empty string; the result that main uses is what was added to userList.
        return wrkID;
    }


}
