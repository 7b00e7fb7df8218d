package ua.in.zvonilka.service;

public class CallItem {	
 public String number;
 public int state;
 public boolean outgoing = false;
 public boolean incoming = false;
// state 0 = ACTIVE
// state 1 = ON HOLD
// state 2 = DIALING
// state 3 = ALERTING
// state 4 = INCOMING
// state 5 = WAITING
 static int STATE_IDLE = 0;
 static int STATE_INCOMING = 1;
 static int STATE_WAITING = 2;
 static int STATE_DIALING = 3;
        
 public CallItem(String num, int _state) {
   number = num;
   state = _state;
 }
         
        
}
