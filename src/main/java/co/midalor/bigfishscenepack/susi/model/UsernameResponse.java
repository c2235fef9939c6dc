/*
 * Binds a response that carries a success flag, an email and a username field which may arrive
 * either as a plain JSON string or as a JSON structure. A private Jackson deserializer reads that
 * field into a tree and fills exactly one of the two fields of ComplexUsername: the text, or a
 * ValidationResponse parsed from the structure.
 */
package co.midalor.bigfishscenepack.susi.model;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class UsernameResponse {

	public boolean success;
	@JsonDeserialize(using = ComplexUsernameDeserializer.class)
	public ComplexUsername username;
	public String useremail;
	
	/**
	 * Reads the whole username value as a tree first, because its shape is only known after
	 * looking at it.
	 */
	private static class ComplexUsernameDeserializer extends JsonDeserializer<ComplexUsername> {

	      @Override
	      public ComplexUsername deserialize(JsonParser jsonParser,
	                                     DeserializationContext deserializationContext)
	                                     throws IOException, JsonProcessingException {

	         ObjectCodec oc = jsonParser.getCodec();
	         JsonNode node = oc.readTree(jsonParser);
	         ComplexUsername result = new ComplexUsername();
	         // A string like "alice" goes to mUsername and mUsernameValidation stays null.
	         if(node.isTextual()) {
	        	 result.mUsername = node.getTextValue();
	         } else {
	        	// Every non-string value is handed to ValidationResponse.parse, and mUsername
	        	// stays null.
	        	JsonNode valNode = node;
	        	result.mUsernameValidation = new ValidationResponse();
	        	result.mUsernameValidation.parse(valNode);
	         }
	         
	         return result;
	      }
	   }

	/**
	 * After deserialization, one field is non-null, and callers check which one to tell a plain
	 * name from validation details.
	 */
	public static class ComplexUsername {
		public String mUsername;
		public ValidationResponse mUsernameValidation;
	}
}
