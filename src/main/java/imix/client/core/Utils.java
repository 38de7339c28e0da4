/*
 * Grab-bag of static helpers covering stack-trace formatting, big-endian conversions between bytes
 * and ints, path joining, and a network reachability check. For reachability, isConnected tries
 * several ports on the default gateway found by getGateway, each through testRemote. Every attempt
 * reruns netstat and may block up to five seconds on connect. The byte helpers share no state and
 * throw on arrays too short for the bytes they read.
 */
package imix.client.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class Utils {
	public static String getStackTraceStr(Exception e)
	{
		StringWriter sw = new StringWriter();
		// Captures the full printed trace, including causes, into a string instead of stderr.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	public static String getCallTrace()
	{
		// Creating the exception here records the stack at this call. Throwing and catching it
		// changes nothing; it just lets the trace be read in the catch.
		RuntimeException e = new RuntimeException();
        try
        {
            throw e;
        }
        catch (Exception ex)
        {
            StackTraceElement[] calls = ex.getStackTrace();
            // Element 0 is getCallTrace itself, so the trace starts at its caller.
            String traceStr = "CallBackTrace:\r\n\t" + calls[1].toString();
            for (int i = 2; i < calls.length; i++)
            {
                traceStr += "\t\r\n" + calls[i].toString();
            }
            return traceStr;
        }
	}
	
	public static int byteToInt(byte[] data, int index) throws Exception {

	
	try {
	// Masking each byte with 0xFF before shifting stops sign extension. Bytes
	// {0x01,0x02,0x03,0x04} from index give 0x01020304, i.e. 16909060, and a leading 0xFF byte
	// yields a negative int.
	int firstByte = (0x000000FF & data[index+0]) << 24 &  (0xFF000000);
	int secondByte = (0x000000FF & data[index+1]) << 16 & (0x00FF0000);			
	int thirdByte = (0x000000FF & data[index+2]) << 8 & (0x0000FF00);
	int fourthByte = (0x000000FF & data[index+3]) &  (0x000000FF);
	int result = firstByte|secondByte|thirdByte|fourthByte;
	return result;
	
	}catch(Exception e){
		// Rethrown unchanged; an array shorter than index+4 surfaces as
		// ArrayIndexOutOfBoundsException.
		throw e;
	}
	
}
	
	public static int fByteToInt(byte[] data) throws Exception {

		
		  try {
		
					// Reads only the first three bytes big-endian, so the result is in
					// 0..16777215; {0x01,0x02,0x03} gives 66051.
					int secondByte = (0x000000FF & data[0]) << 16 ;
					int thirdByte = (0x000000FF & data[1]) << 8 ;
					int fourthByte = (0x000000FF & data[2]) &  (0x000000FF);
					int result = secondByte|thirdByte|fourthByte;
					return result;
					
					}catch(Exception e){
						throw e;
					}
	}
	
	//以大端方式（高高低低）将byte数组的前3个字节转为int
	public static int byteToInt(byte[] b)  
    {  
        // Gives the same result as fByteToInt through a loop. For {0x01,0xFF,0x10}, n becomes 1,
        // then 256, then 511, then 130816, then 130832 (0x01FF10).
        int n=0;  
        for(int i=0;i<2;i++)  
        {  
            if(b[i] >= 0)
            {
            	n+=b[i];
            }
            else
            {
            	n+=256 + b[i];//若是负数，越接近0值越应该大，所以+256
            }
            n<<=8;  
        }
        if(b[2] >=0)
        {
        	n+=b[2];
        }
        else
        {
        	n+=256 + b[2];
        }
        return n;  
    }  
  //将int拆分成byte数组，以大端方式（高高低低）
    public static final byte[] intToByteArray(int value)   
    {   
    	// Inverse of byteToInt(data, 0): 16909060 becomes {1,2,3,4} and -1 becomes four -1 bytes.
    	return new byte[] {   
            (byte)(value >> 24),  
            (byte)(value >> 16),  
            (byte)(value >> 8),  
            (byte)value};  
    }
    
    public static String fileAppendPath(String parent, String child)
	{
		// Adds a separator only when parent lacks a trailing one. On a '/' system, both 'logs' and
		// 'logs/' joined with 'a.cfg' give 'logs/a.cfg'; a null parent throws.
		return parent + (parent.endsWith(File.separator) ? "" : File.separator) + child;
	}
    
    /**
     * Manual probe that opens real connections, each blocking up to 5 s. Its one argument, when
     * given, is the host to probe instead of the fixed addresses.
     */
    public static void main(String[] args)
    {
        System.out.println(getCallTrace());
        System.out.println("gw:" + Utils.getGateway());
        System.out.println("isConnect:" + Utils.isConnected());
        // A host argument replaces the fixed addresses.
        String firstHost = args.length > 0 ? args[0] : "10.248.65.123", secondHost = args.length > 0 ? args[0] : "10.248.66.48", thirdHost = args.length > 0 ? args[0] : "10.248.66.52";
        System.out.println("isConnect " + firstHost + " " + Utils.testRemote(firstHost, 23));
        System.out.println("isConnect " + secondHost + " " + Utils.testRemote(secondHost, 80));
        // Same host probed on its highest port, which testRemote also uses as its default.
        System.out.println("isConnect " + secondHost + " " + Utils.testRemote(secondHost, 65535));
        System.out.println("isConnect " + thirdHost + " " + Utils.testRemote(thirdHost));
    }
    
    public static boolean isConnected()
    {
        // Stops at the first port that reports reachable. The worst case is four connect attempts
        // of up to five seconds each plus four netstat runs, since each testGateway fetches the
        // gateway anew.
        boolean connect = false;
    	if (!connect)
    	{
    	    connect = testGateway(23);
    	}
        if (!connect)
        {
            connect = testGateway(80);
        }
        if (!connect)
        {
            connect = testGateway(22);
        }
        if (!connect)
        {
            connect = testGateway();
        }
        return connect;
    }
	
    public static boolean testGateway()
    {
        return testGateway(65535);
    }
	public static boolean testGateway(int port)
	{
		// A null gateway makes testRemote return false without connecting.
		return testRemote(getGateway(), port);
	}
	
	public static boolean testRemote(String remoteInetAddr)
	{
		return testRemote(remoteInetAddr, 65535);
	}

	public static boolean testRemote(String remoteInetAddr, int port)
	{
		if(remoteInetAddr == null)
			return false;   
	    boolean reachable = false;   
	    Socket socket = null;   
	    try   
	    {   
	        socket = new Socket();    
	        //5s here is for connect timeout, not a read timeout nor total timeout.   
	        socket.connect(new InetSocketAddress(remoteInetAddr, port), 5000);  
	        // Any completed connect counts as reachable; the socket is closed in finally.
	        reachable = true;   
	        return reachable;
	    }
	    catch(UnknownHostException e)
	    {   
	        reachable = false;   
	        return reachable;
	    }
	    catch(IOException e)
	    {   
	        reachable = false;   
	        // ConnectException is judged by its message text, since a refusal still proves a host
	        // answered.
	        if(e instanceof ConnectException)
	        {   
	            //Here, if cannot get a response from the remote, a exception with message   
	            //"Connection timed out: connect" will be threw.   
	            if(e.getMessage().indexOf("timed out") != -1)
	            {   
	                reachable = false;   
	                return reachable;
	            }   
	            if(e.getMessage().indexOf("Network is unreachable") != -1)
	            {   
	                reachable = false;   
	                return reachable;
	            }   
	            //any other refusal means the host itself answered
	            reachable = true;   
	            return reachable;
	        }
	        else if(e instanceof NoRouteToHostException)
	        {   
	            //Here, if there is no gateway in the path, or no response from the gateway,   
	            //a exception with message "No route to host" will be threw.   
	            reachable = false;   
	            return reachable;
	        }
	        else if(e instanceof SocketTimeoutException)
	        {  //the connect did not complete within the 5s timeout
	            reachable = false;   
	            return reachable;
	        }   
	        else
	        {  //any other I/O error
	            reachable = false;   
	            return reachable;
	        }   
	    }
	    finally
	    {
	        try
	        {
	            if(socket != null)
	                socket.close();   
	        }catch(IOException e){}
	    }
	}    
	public static String getGateway()
	{   
		BufferedReader input = null;
		java.lang.Process p = null;
		try
		{
			String gateway = null;

			// Relies on the netstat command being on the path; if it cannot start, the exception
			// branch returns null.
			p = Runtime.getRuntime ().exec ("netstat -rn");
			input = new BufferedReader (new InputStreamReader (p.getInputStream ()));
			String line;
			outer:
			while ((line = input.readLine ()) != null)
			{
                // the default route line holds exactly two "0.0.0.0" entries
                String[] tokens = line.split(" ");
                int countZero = 0;
                for(int i = 0; i < tokens.length; i++)
                {
                    if(tokens[i].equals("0.0.0.0"))
                    {
                        countZero++;
                    }
                }
                if(countZero != 2)
                    continue outer;
                
                // the gateway is the first token that is not "0.0.0.0"
                StringTokenizer st = new StringTokenizer (line);
				while ((gateway = st.nextToken ()).equals ("0.0.0.0"))
				{
				}
				break outer;
			}
			// Null when no line matched.
			return gateway;
		}
		catch (Exception ex)
		{
			return null;
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{}
			}
			// ends netstat if it is still writing, and closes its other streams
			if(p != null)
				p.destroy();
		}
	}
	
	
	 
	
}
