package QuareNor;

import java.util.ArrayList;
import java.util.List;

public class MessageResponseHandler {

    /**
     * Shared static list for the whole process; the methods below are synchronized, so the
     * learning thread can take it while the listener adds to it.
     */
    private static List<String> messages = new ArrayList<>();
    
    public static synchronized List<String> getStr(){
        return messages;
    }

    public static synchronized void setStr(List<String> strData){
        // Replaces the list reference itself, so later getMessage calls add to the caller's list.
        messages = strData;
    }
    
    /**
     * Receives a message as a string, removes any '@' characters, and adds it to the list of messages for client responses.
     *
     * @param message The message to be added to the list
     **/
    public static synchronized void getMessage(String message) {
        // Null or empty messages are dropped and never added.
        if(message != null && !message.isEmpty()){
            message = message.replace("@", "");
            //cuts the message when the message begins with <>
            if(message.startsWith("<>"))
                message = message.substring(message.indexOf(">") + 1);

            //cuts up to the closing bracket; without one the message is kept whole
            if(message.startsWith("[ *"))
              message = message.substring(message.indexOf("]") + 1);
            
                  messages.add(message);
        }
    }
    
    /**
     * Cuts the given message and looks up a response for it.
     *
     * @param message The message to respond to
     * @throws CustomError
     * @return A single response message as a string
     **/
         public static String selectReponseMessage(String message) throws CustomError {
       
                List<String> cut = new ArrayList<>();
                cut.add(message);
                
                // cutContent works on lists, so the single message is wrapped and the first result
                // taken back.
                cut = MYSQLDatahandler.cutContent(cut);
                String strreturn = cut.get(0);
                
            return MYSQLDatahandler.instance.getResponseMsg(strreturn);
    }

}
