/*
 * A Thread that keeps the branch stream and item ids, an email, a token and a database connection
 * handed in by its creator. Its run method only logs and prepares a Looper for the thread.
 */
package com.beltator.abs;

import android.os.Looper;

/**
 * Keeps the branch stream and branch item ids, email, token and a DbConnection.
 */
public class ThreadNotifications extends Thread {
    String myBSId = null;
    String myBIId = null;
    String myEmail = null;
    String myToken = null;

    DbConnection dbC;

    public ThreadNotifications(String idBranchstream, String idBranchitem, String email,  String token, DbConnection dbConnection)
    {
        super();
        myBSId = idBranchstream;
        myBIId = idBranchitem;
        this.myEmail = email;
        this.myToken = token;
        this.dbC = dbConnection;
    }

    public void run()
    {
        super.run();

        MLog.log("Starting Stream thread.. ");
        // Prepares a Looper for this thread; nothing here calls Looper.loop(), so no messages are
        // dispatched.
        Looper.prepare();
    }

}
