package com.telbelor;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

//This class will be instantiated by the system when the downloader requires a service.

public class NotDownloaderService extends DownloaderService 
{
    // Public key belonging to the publisher account
    public static final String BASE64_PUBLIC_KEY =  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw0DQh5l7fLVO6eINCluQ/QzQNW/0L6PY6LDJCFBVFIREEVw5gWwIlEkMVtwVLvCP4msBCKbywpKgPUr0FYA5NPhz+aZabEgubTBNDBqq9nlC+JjDC8+5FhxKQ0ssOUy7HH0pewtj0MCBQpvlkHA70+foWhD+mg4YbpazLFNTbe+JKGXgXQFIqswpymzIUZeozsXTEupJOcoBJW2n6FieQd2mafxNcW2qVbusxUlwVOML59HpX/x33s0F5Dq6JmgISn4C6Q5tXabcT10v59t3GG+RFhJ8G/+3gnU46VYqmAJobmeRBfnQsWqQWrbqDce1kWTeBweZA7rIwHgY4zqx7wIDAQAB";
    
    // Placeholder salt
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                                                    0 };

    @Override
    public String getPublicKey() 
    {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() 
    {
        return SALT;
    }
	
    @Override
    public String getAlarmReceiverClassName() 
    {	
        return NotAlarmReceiver.class.getName();
    }
}
