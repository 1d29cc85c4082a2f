/*
 * Holds the integer codes used by the esws classes, grouped in nested classes that act only as
 * namespaces. Groups whose values are powers of two are bit flags: several can be set in one int
 * with | and each is tested with (value & FLAG) != 0. The other groups are enumerations or
 * statuses whose values are compared with ==. EswsErrorFlags lists error ids, which can be
 * compared with EswsError.getId(), and its BASKET_DEFINITELY_LOST list collects a chosen subset of
 * them for membership checks.
 */
package cz.aldetor.cpsk.esws;

import java.util.Arrays;
import java.util.List;

public class EswsEnums
{
    /**
     * Despite the Flags name, SINGLE is 0 and so can't be found with &; BOTH equals THERE | BACK
     * (1 | 2 = 3), so (dir & THERE) != 0 holds for both THERE and BOTH.
     */
    public static class EswsTicketDirectionFlags
    {
        public static final int TICKET_DIRECTION_FLAG_SINGLE = 0;
        public static final int TICKET_DIRECTION_FLAG_THERE = 1;
        public static final int TICKET_DIRECTION_FLAG_BACK = 2;
        public static final int TICKET_DIRECTION_FLAG_BOTH = 3;
    }

    /**
     * Bit flags: one int can carry several, for example 1 | 4 | 8 = 13 means CAN_SELL,
     * REQUIRED_NAME and REQUIRED_PHONE; testing 13 & OFFER_FLAG_REQUIRED_PHONE gives 8, which is
     * non-zero, so the flag is set.
     */
    public static class EswsOfferFlags
    {
        public static final int OFFER_FLAG_CAN_SELL = 1;
        public static final int OFFER_FLAG_PARTIAL = 2;
        public static final int OFFER_FLAG_REQUIRED_NAME = 4;
        public static final int OFFER_FLAG_REQUIRED_PHONE = 8;
        public static final int OFFER_FLAG_ALLOW_STROLLER = 16;
        public static final int OFFER_FLAG_ALLOW_WHEELCHAIR = 32;
        public static final int OFFER_FLAG_REQUIRED_GENDER = 64;
        public static final int OFFER_FLAG_REQUIRED_BIRTHDATE = 128;
        public static final int OFFER_FLAG_REQUIRED_BUYER = 256;
        /**
         * Value 512, a separate bit from OFFER_FLAG_REQUIRED_NAME (4), so both can be set in one
         * int, and a test for one does not see the other.
         */
        public static final int OFFER_FLAG_REQUIRED_NAME_ONLY_FOR_FIRST_PASSENGER = 512;
    }

    /**
     * Bit flags numbered on their own: REQUIRED_BUYER is 2 here but 256 in EswsOfferFlags, and
     * REQUIRED_GENDER is 16 here but 64 there, so a constant from one group must not be tested
     * against a value of the other.
     */
    public static class EswsPriceOfferFlags
    {
        public static final int PRICE_OFFER_FLAG_NEEDSPRINT = 1;

        public static final int PRICE_OFFER_FLAG_REQUIRED_BUYER = 2;

        public static final int PRICE_OFFER_FLAG_REQUIRED_NAME = 4;

        public static final int PRICE_OFFER_FLAG_REQUIRED_PHONE = 8;

        public static final int PRICE_OFFER_FLAG_REQUIRED_GENDER = 16;

        public static final int PRICE_OFFER_FLAG_REQUIRED_BIRTHDATE = 32;


        /**
         * With 128 here, a value of 129 has both NEEDSPRINT and NOTICKET set.
         */
        public static final int PRICE_OFFER_FLAG_NOTICKET = 128;
    }

    /**
     * Bit flags for one part of an offer; several states can appear at once, for example 1 | 1024
     * = 1025 is CAN_SELL together with FEW_PLACES.
     */
    public static class EswsPartOfferFlags
    {
        public static final int PART_OFFER_FLAG_CAN_SELL = 1;

        public static final int PART_OFFER_FLAG_DYNAMIC_PRICE = 2;

        public static final int PART_OFFER_FLAG_ENOTPRINT = 4;
        
        public static final int PART_OFFER_FLAG_NO_ETICKET = 16;

        public static final int PART_OFFER_FLAG_NO_TAR = 32;

        public static final int PART_OFFER_FLAG_START = 64;

        public static final int PART_OFFER_FLAG_END_SALE = 128;

        /**
         * SOLD_OUT is its own bit (256) and can sit beside CAN_SELL (1) in one value, so checking
         * CAN_SELL alone does not rule out SOLD_OUT.
         */
        public static final int PART_OFFER_FLAG_SOLD_OUT = 256;

        public static final int PART_OFFER_FLAG_FEW_PLACES = 1024;

        public static final int PART_OFFER_FLAG_FEW_FREE_PLACES = 2048;

        public static final int PART_OFFER_FLAG_PLACE_NOT_FREE = 4096;

        public static final int PART_OFFER_FLAG_PLACE_NOT_FOUND = 8192;
       
        public static final int PART_OFFER_FLAG_FEW_PLACES_IN_COACH = 16384;

        public static final int PART_OFFER_FLAG_FEW_FREE_PLACES_IN_COACH = 32768;

        public static final int PART_OFFER_FLAG_TOO_MANY_PLACES = 65536;
        
        public static final int PART_OFFER_FLAG_VEHICLE_NOT_FOUND = 131072;

        public static final int PART_OFFER_FLAG_VEHICLE_NO_PLACES = 262144;
                
        /**
         * These two use a plural FLAGS prefix but are ordinary bits of this group, 2^19 and 2^20;
         * 524288 | 1048576 = 1572864 sets both.
         */
        public static final int PART_OFFER_FLAGS_SHOW_ERROR_INFO = 524288;
        public static final int PART_OFFER_FLAGS_SHOW_ERROR_INFO_FORMATTED = 1048576;
    }


    /**
     * Bit flags on a vehicle; POSITIVE_DIRECTION (2) and REVERSE_DIRECTION (4) are separate bits,
     * so both, either or neither can be present.
     */
    public static class EswsVehicleFlags {
        public static final int NOCHANGEPLACES = 1;

        public static final int POSITIVE_DIRECTION = 2;


        public static final int REVERSE_DIRECTION = 4;

    }

    /**
     * Bit flags on a seat; for example 1 | 4 = 5 is an occupied seat in the first row.
     */
    public static class EswsPlaceFlags {
        public static final int OCCUPIED = 1;
        public static final int INV = 2;

        public static final int FIRST_ROW = 4;


    }

    /**
     * A single bit, tested with (flags & 1) != 0 so that any other bits in the value don't affect
     * the result.
     */
    public static class EswsPlaceDescFlags {
        public static final int PLACENAME_CONTAINS_VEHICLENAME = 1;
    }


    /**
     * Bit flags over image kinds, 1 through 8; a mask such as FREE | SELECTED = 6 covers two kinds
     * at once.
     */
    public static class EswsBgImageType {
        public static final int BACKGROUND = 1;

        public static final int FREE = 2;

        public static final int SELECTED = 4;

        public static final int OCCUPIED = 8;

    }

    /**
     * Statuses, not bits, so compare with ==. The values are 11, 14, 15, 16, 17, 18, 20 and 21;
     * they share bits, for example 0xe & 0xb is 0xa, so an & test would confuse them.
     */
    public static class EswsTicketInfoStatus {
        public static final int TICKET_NOTPAYED = 0xb;
        public static final int TICKET_PAYED = 0xe;
        public static final int REFUND_STARTED = 0xf;
        public static final int TO_RETURN = 0x10;
        public static final int RETURNED = 0x11;
        public static final int RETURN_ERROR = 0x12;

        public static final int REFUND_PROCESS = 0x14;
        public static final int REFUND_DECLINED = 0x15;
    }

    

    /**
     * Plain values 0 to 3; TICKET (3) equals QR | PDF, so an & test would read TICKET as both, and
     * comparing with == keeps them apart.
     */
    public static class EswsAttachmentType {
        public static final int NONE = 0;
        public static final int QR = 1;
        public static final int PDF = 2;

        public static final int TICKET = 3;

    }

    

    /**
     * Sequential values compared with ==; NONE (0) and NO_RES (1) are distinct values.
     */
    public static class EswsReservationType {
        public static final int NONE = 0x0;

        public static final int NO_RES = 0x1;

        public static final int SEAT_AUTO = 0x2;

        public static final int SEAT_PLAN = 0x3;
    }

    /**
     * One action per value, 0 to 4, compared with ==; NONE is 0, the default of an unset int.
     */
    public static class EswsOneClickAction {
        public static final int NONE = 0x0;

        public static final int REMEMBER = 0x1;

        public static final int PAY_REMEMBER = 0x2;

        public static final int REPLACE = 0x3;

        public static final int DELETE = 0x4;
    }

    /**
     * Currency indexes 0 and 1; an unset int field reads as CZK, since that is 0.
     */
    public static class EswsCurrency
    {
        public static final int CZK = 0;
        public static final int EUR = 1;
    }

    /**
     * Language indexes 0 to 3, compared with ==; an unset int reads as LANG_CS.
     */
    public static class EswsLang {
        public static final int LANG_CS = 0;
        public static final int LANG_EN = 1;
        public static final int LANG_DE = 2;
        public static final int LANG_SK = 3;
    }

    /**
     * Values are not in declaration order: the constant worth 7 is declared before the one worth
     * 4, so compare by value with ==, not by position.
     */
    public static class EswsPaymentType {
        public static final int NONE = 0;
        public static final int MUZO = 1;
        public static final int PAYSEC = 2;
        public static final int CSOB = 3;
        public static final int CSOBeAPI = 7;
        public static final int PLATBA24 = 4;
        public static final int PAYU = 5;
        public static final int SPOROPAY = 6;        
    }

    /**
     * Error ids in a 3000s block and a 4000s block; the trailing comments give the same numbers in
     * hex, for example 3000 is 0xbb8. They are not bits and not contiguous (3013 is followed by
     * 3020), so compare them with == or through BASKET_DEFINITELY_LOST.
     */
    public static class EswsErrorFlags {

        public static final int HANDLE = 3000;   //0xbb8
        public static final int PARTNOTFOUND = 3001;   //0xbb9
        public static final int NOPLACEREQUEST = 3002;   //0xbba
        public static final int NOBLOCK = 3003;   //0xbbb
        public static final int BADTICKETCODE = 3004;   //0xbbc
        public static final int BADRETURNOP = 3005;   //0xbbd
        public static final int RETURNING = 3006;   //0xbbe
        public static final int BADREFUNDHANDLE = 3007;   //0xbbf
        public static final int CANNOTRETURN = 3008;   //0xbc0
        public static final int RESFREED = 3009;   //0xbc1
        public static final int MISSNAME = 3010;   //0xbc2
        public static final int TARIFFNOTFOUND = 3011;   //0xbc3
        public static final int MAXPASSENGERSEXCEEDED = 3012;   //0xbc4
        public static final int WRONGCLASS = 3013;   //0xbc5
        public static final int RESWRONGPRICE = 3020;   //0xbcc
        public static final int RESWRONGCURRENCY = 3021;   //0xbcd
        
        public static final int RESNOTFOUND = 3022;
        public static final int TOOMANYRES  = 3023;
        
        public static final int OFFERTRAINMISSING = 3024;
        public static final int ANOTHERPASSONPLACE = 3025;

        public static final int OFFERPLACEMISSING = 3026;    
        
        /**
         * The two try-later ids, 3039 and 4001, carry their number in the name to keep them apart.
         */
        public static final int TRYLATER_3039 = 3039;
        public static final int INVALIDUSERID = 4000;   //0xfa0
        public static final int TRYLATER_4001 = 4001;   //0xfa1
        public static final int OLDAPPVERSION = 4002;   //0xfa2
        public static final int INVALIDINT = 4010;   //0xfaa
        public static final int INVALIDLONG = 4011;   //0xfab
        public static final int INVALIDBOOL = 4012;   //0xfac
        public static final int INVALIDDATETIME = 4013;   //0xfad
        public static final int INVALIDENUM = 4014;   //0xfae
        public static final int INVALIDARRAY = 4015;   //0xfaf
        public static final int INVALIDPARAMVALUE = 4020;   //0xfb4
        public static final int BASKETNOTEXISTS = 4200;   //0x1068
        public static final int BASKETISNOTNOTPAYED = 4201;   //0x1069
        public static final int BASKETISNOTACTIVEBLOCK = 4202;   //0x106a
        public static final int BASKETWRONGPRICE = 4204;   //0x106c
        public static final int BASKETPAYMENTNOTSTARTED = 4205;   //0x106d
        public static final int BASKETWRONGSTATEFINISHPAY = 4206;   //0x106e
        public static final int BASKETBLOCKWRONGPRICEHANDLE = 4207;   //0x106f
        public static final int BASKETITEMNOTFOUND = 4208;   //0x1070
        public static final int BASKETTICKETNOTREMOVED = 4209;   //0x1071
        public static final int BASKETWRONGSTATETHROWAWAY = 4210;   //0x1072
        public static final int BASKETNOTTHROWNAWAY = 4211;   //0x1073
        public static final int BASKETPAYEDEJNOTFOUND = 4212;   //0x1074
        public static final int BASKETWRONGCUSTOMER = 4213;   //0x1075
        public static final int BASKETISLOST = 4214;   //0x1076
        public static final int BASKETOTHERCUSTOMER = 4216;   //0x1078
        public static final int BASKETITEMNOTADDED = 4217;   //0x1079
        public static final int BASKETITEMWRONGSTATE = 4218;   //0x107a
        public static final int BASKETWRONGID = 4219;   //0x107b
        public static final int BASKETPAYMENTWRONGPRICEOFFERS = 4220;   //0x107c
        public static final int BASKETREFUNDHANDLENOTFOUND = 4221;   //0x107d
        public static final int TRAINNOTFOUND = 4223;
        public static final int PRICEHANDLENOTFOUNDCRWS = 4224;   //0x1080
        public static final int BASKETPAYMENTCONNECTIONMISSING = 4225;   //0x1081
        public static final int PRICEOFFERCONNLOST = 4226;   
        /**
         * From here the constants are not in numeric order (4107 follows 4226), so neighbours in
         * the source are not neighbours in value.
         */
        public static final int REGISTERMAILNOTSEND = 4107;
        public static final int BASKETCUSTOMERISNOTSET = 4215;   //0x1077
        public static final int PAYMENTERR = 4299;
        public static final int PAYMENTSTARTERR = 4298;
        public static final int DEVICEIDISEMPTY = 4222;   //0x107e
        public static final int ACTIVECUSTOMERNOTEXISTS = 4118;   //0x1016
        public static final int CHECKSTOPPAYMENTWRONGBASKET = 4307;
        public static final int CHECKSTOPPAYMENTTRYLATER = 4308;
        public static final int CHECKPAYMENTINPAYMENT = 4309;
        public static final int WRONGPASSWORD = 4116;   //0x1014
        public static final int CUSTOMERNOTACTIVATED = 4117;   //0x1015
        public static final int PASSWORDTOWEAK = 4120;   //0x1018
        public static final int CUSTOMERALREADYACTIVATED = 4121;   //0x1019
        public static final int NEWPWDMAILNOTSEND = 4122;
        public static final int CUSTOMERWRONGID = 4119;   //0x1017
        public static final int CUSTOMERTYPEISNOTEXTERNAL = 4123;
        public static final int EMPTYREGISTERLINK = 4100;   //0x1004
        public static final int WRONGCREDENTIALS = 4124;
        public static final int EMPTYREGISTERNAME = 4101;   //0x1005
        public static final int LONGREGISTERNAME = 4102;   //0x1006
        public static final int EMPTYREGISTERSURNAME = 4103;   //0x1007
        public static final int LONGREGISTERSURNAME = 4104;   //0x1008
        public static final int CUSTOMEREXISTS = 4105;   //0x1009
        public static final int CUSTOMERNOTINSERTED = 4106;   //0x100a
        public static final int EMPTYACTIVATIONCODE = 4108;   //0x100c
        public static final int WRONGACTIVATIONCODE = 4109;   //0x100d
        public static final int UNKNOWNACTIVATIONCODE = 4110;   //0x100e
        public static final int CUSTOMERWITHMAILNOTEXISTS = 4111;   //0x100f
        public static final int EMPTYMAILADDRESS = 4112;   //0x1010
        public static final int MAILADDRESSTOOLONG = 4113;   //0x1011
        public static final int INVALIDMAILADDRESS = 4114;   //0x1012
        public static final int EMPTYPASSWORD = 4115;   //0x1013
        public static final int MISSINGMAXCOUNT = 4125;
        public static final int PASSWORDSNOTEQUAL = 4999;

        /**
         * The 4300s payment ids are declared downward from 4306 to 4300, then 4310 and 4311
         * follow.
         */
        public static final int TICKETSENDERR = 4306;
        public static final int PAYMENTCRITICALERR = 4305;
        public static final int PAYMENTERRRETURNED = 4304;
        public static final int PAYMENTERRBASKETISLOST = 4303;
        public static final int PAYMENTERRBASKETCHANGED = 4302;
        public static final int PAYMENTERRBASKETRESTORED = 4301;
        public static final int PAYMENTCANCELLEDORDENIED = 4300;
        public static final int STARTPAYMENTZEROPRICE = 4310;
        public static final int STARTPAYMENTNOITEMS = 4311;   
        
        public static final int PAYMENTPAYSECBADCREDENTIALS = 4320;
        public static final int PAYMENTPAYSECACCOUNTBLOCKED = 4321;
        public static final int PAYMENTPAYSECTRANSNOTFOUND = 4322;
        public static final int PAYMENTPAYSECBADAMOUNT = 4323;
        public static final int PAYMENTPAYSECSYSTEMERROR = 4324;
        public static final int PAYMENTPAYSECNOORDERID = 4325;
        public static final int PAYMENTPAYSECERR = 4326;    


        /**
         * Fixed-size list from Arrays.asList: add and remove throw UnsupportedOperationException.
         * contains(int) autoboxes to Integer and matches by equals, so contains(4214) is true,
         * while contains(4214L) boxes to Long and is false. Not every basket id is included:
         * contains(4209) is false because BASKETTICKETNOTREMOVED is not listed. Some ids outside
         * the basket range are included, such as OLDAPPVERSION and the 4010 to 4020 invalid-value
         * ids.
         */
        public static final List<Integer> BASKET_DEFINITELY_LOST
                = Arrays.asList(
                HANDLE, PARTNOTFOUND, NOPLACEREQUEST, NOBLOCK, TRYLATER_3039, INVALIDUSERID,
                TRYLATER_4001, OLDAPPVERSION, INVALIDINT,
                INVALIDLONG, INVALIDBOOL, INVALIDDATETIME, INVALIDENUM, INVALIDARRAY, INVALIDPARAMVALUE,
                BASKETNOTEXISTS, BASKETISNOTNOTPAYED, BASKETISNOTACTIVEBLOCK,
                BASKETWRONGPRICE, BASKETPAYMENTNOTSTARTED, BASKETWRONGSTATEFINISHPAY,
                BASKETBLOCKWRONGPRICEHANDLE, BASKETITEMNOTFOUND, BASKETWRONGSTATETHROWAWAY,
                BASKETNOTTHROWNAWAY, BASKETPAYEDEJNOTFOUND, BASKETWRONGCUSTOMER, BASKETISLOST, BASKETOTHERCUSTOMER, BASKETITEMNOTADDED,
                BASKETWRONGID, BASKETREFUNDHANDLENOTFOUND, DEVICEIDISEMPTY, TRAINNOTFOUND, PRICEHANDLENOTFOUNDCRWS,
                BASKETPAYMENTCONNECTIONMISSING, PRICEOFFERCONNLOST, PAYMENTSTARTERR, PAYMENTERR);
    }
}
