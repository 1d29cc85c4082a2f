package app.plates;

import android.content.Context;
import android.os.Build;

import c0.q_2;

import java.util.Locale;

import w5.d0;
import w5.j_2;
import w5.l_2;

/**
 * Conversion of vehicle plate codes to countries and districts and vice versa
 */
public abstract class VehiclePlateCountries {

    /**
     * Maps a vehicle plate country code to a two-letter ISO country code, e.g. "A" to "AT" and
     * "CDN" to "CA". Keys are upper case.
     */
    public static final d0 countryCodeByPlate;

    /**
     * Maps a two-letter ISO country code back to its plate code, e.g. "AT" to "A". It is the
     * inverse of countryCodeByPlate, except that "GBJ" has no entry here.
     */
    public static final d0 plateByCountryCode;

    /**
     * Two levels: the outer key is the ISO code "CZ" or "SK", and the inner table maps a district
     * plate code to the district name. The country has to be picked first because the same
     * district codes recur in both countries.
     */
    public static final d0 districtByPlate;

    /**
     * Mirror of districtByPlate: ISO code "CZ" or "SK", then district name to district plate code.
     */
    public static final d0 plateByDistrict;

    static {
        // VEHICLE COUNTRY PLATE --> ISO COUNTRY CODE
        j_2 strBiMap = l_2.b();
        // Keys must stay upper case, because countryName upper-cases its argument before the
        // lookup. A mixed-case key here would never be found.
        strBiMap.b("A", "AT");
        strBiMap.b("AL", "AL");
        strBiMap.b("ARM", "AM");
        strBiMap.b("AUS", "AU");
        strBiMap.b("AZ", "AZ");
        strBiMap.b("B", "BE");
        strBiMap.b("BG", "BG");
        strBiMap.b("BH", "BH");
        strBiMap.b("BIH", "BA");
        strBiMap.b("BY", "BY");
        strBiMap.b("CDN", "CA");
        strBiMap.b("CZ", "CZ");
        strBiMap.b("CY", "CY");
        strBiMap.b("D", "DE");
        strBiMap.b("DK", "DK");
        strBiMap.b("DZ", "DZ");
        strBiMap.b("E", "ES");
        strBiMap.b("EST", "EE");
        // Plate codes and ISO codes overlap without matching. Plate "ET" is Egypt ("EG"), while
        // ISO "ET" belongs to plate "ETH" below.
        strBiMap.b("ET", "EG");
        strBiMap.b("ETH", "ET");
        strBiMap.b("F", "FR");
        strBiMap.b("FIN", "FI");
        strBiMap.b("GB", "GB");
        // "GB" and "GBJ" both name GB. The reverse table maps "GB" only to "GB", so going plate to
        // ISO and back turns "GBJ" into "GB".
        strBiMap.b("GBJ", "GB");
        strBiMap.b("GBZ", "GI");
        strBiMap.b("GE", "GE");
        strBiMap.b("GR", "GR");
        strBiMap.b("H", "HU");
        strBiMap.b("HR", "HR");
        strBiMap.b("CH", "CH");
        strBiMap.b("CHN", "CN");
        strBiMap.b("I", "IT");
        strBiMap.b("IL", "IL");
        strBiMap.b("IND", "IN");
        strBiMap.b("IRL", "IE");
        strBiMap.b("IS", "IS");
        strBiMap.b("J", "JP");
        strBiMap.b("JOR", "JO");
        strBiMap.b("K", "KH"); // Kingdom of Cambodia
        strBiMap.b("KWT", "KW");
        strBiMap.b("KZ", "KZ");
        strBiMap.b("L", "LU");
        strBiMap.b("LAR", "LY");
        strBiMap.b("LT", "LT");
        strBiMap.b("LV", "LV");
        strBiMap.b("M", "MT");
        strBiMap.b("MA", "MA");
        strBiMap.b("MAL", "MY");
        strBiMap.b("MD", "MD");
        strBiMap.b("MGL", "MN");
        strBiMap.b("MK", "MK");
        strBiMap.b("MNE", "ME");
        strBiMap.b("N", "NO");
        strBiMap.b("NGR", "NG");
        strBiMap.b("NL", "NL");
        strBiMap.b("P", "PT");
        strBiMap.b("PK", "PK");
        strBiMap.b("PL", "PL");
        strBiMap.b("Q", "QA");
        strBiMap.b("RA", "AR");
        strBiMap.b("RI", "ID");
        strBiMap.b("RL", "LB");
        strBiMap.b("RM", "MG");
        strBiMap.b("RO", "RO");
        strBiMap.b("ROK", "KR");
        strBiMap.b("RUS", "RU");
        strBiMap.b("S", "SE");
        strBiMap.b("SA", "SA");
        strBiMap.b("SCN", "KN");
        strBiMap.b("SGP", "SG");
        strBiMap.b("SK", "SK");
        strBiMap.b("SLO", "SI");
        strBiMap.b("SO", "SO");
        strBiMap.b("SRB", "RS");
        strBiMap.b("SUD", "SD");
        strBiMap.b("SYR", "SY");
        strBiMap.b("T", "TH");
        strBiMap.b("TMN", "TM");
        strBiMap.b("TN", "TN");
        strBiMap.b("TR", "TR");
        strBiMap.b("UA", "UA");
        strBiMap.b("UAE", "AE");
        strBiMap.b("US", "US");
        strBiMap.b("UZ", "UZ");
        strBiMap.b("VN", "VN");
        strBiMap.b("Y", "YE");

        countryCodeByPlate = strBiMap.a(true);

        // ISO COUNTRY CODE --> VEHICLE COUNTRY PLATE
        strBiMap = l_2.b();
        // This table is kept in step with the one above by hand. A country added there without its
        // pair here makes countryCodeFromName return null for that country.
        strBiMap.b("AT", "A");
        strBiMap.b("AL", "AL");
        strBiMap.b("AM", "ARM");
        strBiMap.b("AU", "AUS");
        strBiMap.b("AZ", "AZ");
        strBiMap.b("BE", "B");
        strBiMap.b("BG", "BG");
        strBiMap.b("BH", "BH");
        strBiMap.b("BA", "BIH");
        strBiMap.b("BY", "BY");
        strBiMap.b("CA", "CDN");
        strBiMap.b("CZ", "CZ");
        strBiMap.b("CY", "CY");
        strBiMap.b("DE", "D");
        strBiMap.b("DK", "DK");
        strBiMap.b("DZ", "DZ");
        strBiMap.b("ES", "E");
        strBiMap.b("EE", "EST");
        strBiMap.b("EG", "ET");
        strBiMap.b("ET", "ETH");
        strBiMap.b("FR", "F");
        strBiMap.b("FI", "FIN");
        strBiMap.b("GB", "GB");
        strBiMap.b("GI", "GBZ");
        strBiMap.b("GE", "GE");
        strBiMap.b("GR", "GR");
        strBiMap.b("HU", "H");
        strBiMap.b("HR", "HR");
        strBiMap.b("CH", "CH");
        strBiMap.b("CN", "CHN");
        strBiMap.b("IT", "I");
        strBiMap.b("IL", "IL");
        strBiMap.b("IN", "IND");
        strBiMap.b("IE", "IRL");
        strBiMap.b("IS", "IS");
        strBiMap.b("JP", "J");
        strBiMap.b("JO", "JOR");
        strBiMap.b("KH", "K");
        strBiMap.b("KW", "KWT");
        strBiMap.b("KZ", "KZ");
        strBiMap.b("LU", "L");
        strBiMap.b("LY", "LAR");
        strBiMap.b("LT", "LT");
        strBiMap.b("LV", "LV");
        strBiMap.b("MT", "M");
        strBiMap.b("MA", "MA");
        strBiMap.b("MY", "MAL");
        strBiMap.b("MD", "MD");
        strBiMap.b("MN", "MGL");
        strBiMap.b("MK", "MK");
        strBiMap.b("ME", "MNE");
        strBiMap.b("NO", "N");
        strBiMap.b("NG", "NGR");
        strBiMap.b("NL", "NL");
        strBiMap.b("PT", "P");
        strBiMap.b("PK", "PK");
        strBiMap.b("PL", "PL");
        strBiMap.b("QA", "Q");
        strBiMap.b("AR", "RA");
        strBiMap.b("ID", "RI");
        strBiMap.b("LB", "RL");
        strBiMap.b("MG", "RM");
        strBiMap.b("RO", "RO");
        strBiMap.b("KR", "ROK");
        strBiMap.b("RU", "RUS");
        strBiMap.b("SE", "S");
        strBiMap.b("SA", "SA");
        strBiMap.b("KN", "SCN");
        strBiMap.b("SG", "SGP");
        strBiMap.b("SK", "SK");
        strBiMap.b("SI", "SLO");
        strBiMap.b("SO", "SO");
        strBiMap.b("RS", "SRB");
        strBiMap.b("SD", "SUD");
        strBiMap.b("SY", "SYR");
        strBiMap.b("TH", "T");
        strBiMap.b("TM", "TMN");
        strBiMap.b("TN", "TN");
        strBiMap.b("TR", "TR");
        strBiMap.b("UA", "UA");
        strBiMap.b("AE", "UAE");
        strBiMap.b("US", "US");
        strBiMap.b("UZ", "UZ");
        strBiMap.b("VN", "VN");
        strBiMap.b("YE", "Y");

        plateByCountryCode = strBiMap.a(true);

        // DISTRICT PLATE CODE --> DISTRICT OF CZ
        strBiMap = l_2.b();
        j_2 cesko = l_2.b();

        // Inner table for CZ, keyed by the district plate code.
        cesko.b( "AB", "Praha");
        cesko.b( "BE", "Beroun");
        cesko.b( "BK", "Blansko");
        cesko.b( "BM", "Brno-město");
        cesko.b( "BN", "Benešov");
        cesko.b( "BO", "Brno-venkov");
        cesko.b( "BR", "Bruntál");
        cesko.b( "BV", "Břeclav");
        cesko.b( "CB", "České Budějovice");
        cesko.b( "CK", "Český Krumlov");
        cesko.b( "CL", "Česká Lípa");
        cesko.b( "CR", "Chrudim");
        cesko.b( "CV", "Chomutov");
        cesko.b( "DC", "Děčín");
        cesko.b( "DO", "Domažlice");
        cesko.b( "FM", "Frýdek-Místek");
        cesko.b( "HB", "Havlíčkův Brod");
        cesko.b( "HK", "Hradec Králové");
        cesko.b( "HO", "Hodonín");
        cesko.b( "CH", "Cheb");
        cesko.b( "JC", "Jičín");
        cesko.b( "JE", "Jeseník");
        cesko.b( "JH", "Jindřichův Hradec");
        cesko.b( "JI", "Jihlava");
        cesko.b( "JN", "Jablonec nad Nisou");
        cesko.b( "KA", "Karviná");
        cesko.b( "KD", "Kladno");
        cesko.b( "KH", "Kutná Hora");
        cesko.b( "KM", "Kroměříž");
        cesko.b( "KO", "Kolín");
        cesko.b( "KT", "Klatovy");
        cesko.b( "KV", "Karlovy Vary");
        cesko.b( "LI", "Liberec");
        cesko.b( "LN", "Louny");
        cesko.b( "LT", "Litoměřice");
        cesko.b( "MB", "Mladá Boleslav");
        cesko.b( "ME", "Mělník");
        cesko.b( "MO", "Most");
        cesko.b( "NA", "Náchod");
        cesko.b( "NB", "Nymburk");
        cesko.b( "NJ", "Nový Jičín");
        cesko.b( "OL", "Olomouc");
        cesko.b( "OP", "Opava");
        cesko.b( "OV", "Ostrava-město");
        cesko.b( "PA", "Pardubice");
        cesko.b( "PB", "Příbram");
        cesko.b( "PE", "Pelhřimov");
        cesko.b( "PH", "Praha-východ");
        cesko.b( "PI", "Písek");
        cesko.b( "PJ", "Plzeň-jih");
        cesko.b( "PM", "Plzeň-město");
        cesko.b( "PR", "Přerov");
        cesko.b( "PS", "Plzeň-sever");
        cesko.b( "PT", "Prachatice");
        cesko.b( "PV", "Prostějov");
        cesko.b( "PZ", "Praha-západ");
        cesko.b( "RA", "Rakovník");
        cesko.b( "RK", "Rychnov nad Kněžnou");
        cesko.b( "RO", "Rokycany");
        cesko.b( "SM", "Semily");
        cesko.b( "SO", "Sokolov");
        cesko.b( "ST", "Strakonice");
        cesko.b( "SU", "Šumperk");
        cesko.b( "SY", "Svitavy");
        cesko.b( "TA", "Tábor");
        cesko.b( "TC", "Tachov");
        cesko.b( "TP", "Teplice");
        cesko.b( "TR", "Třebíč");
        cesko.b( "TU", "Trutnov");
        cesko.b( "UH", "Uherské Hradiště");
        cesko.b( "UL", "Ústí nad Labem");
        cesko.b( "UO", "Ústí nad Orlicí");
        cesko.b( "VS", "Vsetín");
        cesko.b( "VY", "Vyškov");
        cesko.b( "ZL", "Zlín");
        cesko.b( "ZN", "Znojmo");
        cesko.b( "ZR", "Žďár nad Sázavou");
        // The district table is stored under the ISO code "CZ", not under a plate code. With "CZ"
        // that makes no difference, but for another country the two codes can differ.
        strBiMap.b("CZ", cesko.a(true));

        cesko = l_2.b();
        // DISTRICT PLATE CODE --> DISTRICT OF SK
        cesko.b( "BA", "Bratislava");
        // SK reuses many CZ codes for other districts, e.g. "BN" is Benešov in CZ but Bánovce nad
        // Bebravou here. "KA", "PB", "PE", "PT", "RA", "SO" and "TR" also differ.
        cesko.b( "BB", "Banská Bystrica");
        cesko.b( "BJ", "Bardejov");
        cesko.b( "BN", "Bánovce nad Bebravou");
        cesko.b( "BR", "Brezno");
        cesko.b( "BS", "Banská Štiavnica");
        cesko.b( "BY", "Bytča");
        cesko.b( "CA", "Čadca");
        cesko.b( "DK", "Dolný Kubín");
        cesko.b( "DS", "Dunajská Streda");
        cesko.b( "DT", "Detva");
        cesko.b( "GA", "Galanta");
        cesko.b( "GL", "Gelnica");
        cesko.b( "HC", "Hlohovec");
        cesko.b( "HE", "Humenné");
        cesko.b( "IL", "Ilava");
        cesko.b( "KA", "Krupina");
        cesko.b( "KE", "Košice");
        cesko.b( "KK", "Kežmarok");
        cesko.b( "KM", "Kysucké Nové Mesto");
        cesko.b( "KN", "Komárno");
        cesko.b( "KS", "Košice-okolie");
        cesko.b( "LC", "Lučenec");
        cesko.b( "LE", "Levoča");
        cesko.b( "LM", "Liptovský Mikuláš");
        cesko.b( "LV", "Levice");
        cesko.b( "MA", "Malacky");
        cesko.b( "MI", "Michalovce");
        cesko.b( "ML", "Medzilaborce");
        cesko.b( "MT", "Martin");
        cesko.b( "MY", "Myjava");
        cesko.b( "NM", "Nové Mesto nad Váhom");
        cesko.b( "NO", "Námestovo");
        cesko.b( "NR", "Nitra");
        cesko.b( "NZ", "Nové Zámky");
        cesko.b( "PB", "Považská Bystrica");
        cesko.b( "PD", "Prievidza");
        cesko.b( "PE", "Partizánske");
        cesko.b( "PK", "Pezinok");
        cesko.b( "PN", "Piešťany");
        cesko.b( "PO", "Prešov");
        cesko.b( "PP", "Poprad");
        cesko.b( "PT", "Poltár");
        cesko.b( "PU", "Púchov");
        cesko.b( "RA", "Revúca");
        cesko.b( "RK", "Ružomberok");
        cesko.b( "RS", "Rimavská Sobota");
        cesko.b( "RV", "Rožňava");
        cesko.b( "SA", "Šaľa");
        cesko.b( "SB", "Sabinov");
        cesko.b( "SC", "Senec");
        cesko.b( "SE", "Senica");
        cesko.b( "SI", "Skalica");
        cesko.b( "SK", "Svidník");
        cesko.b( "SL", "Stará Ľubovňa");
        cesko.b( "SN", "Spišská Nová Ves");
        cesko.b( "SO", "Sobrance");
        cesko.b( "SP", "Stropkov");
        cesko.b( "SV", "Snina");
        cesko.b( "TN", "Trenčín");
        cesko.b( "TO", "Topoľčany");
        cesko.b( "TR", "Turčianske Teplice");
        cesko.b( "TS", "Tvrdošín");
        cesko.b( "TT", "Trnava");
        cesko.b( "TV", "Trebišov");
        cesko.b( "VK", "Veľký Krtíš");
        cesko.b( "VT", "Vranov nad Topľou");
        cesko.b( "ZA", "Žilina");
        cesko.b( "ZC", "Žarnovica");
        cesko.b( "ZH", "Žiar nad Hronom");
        cesko.b( "ZM", "Zlaté Moravce");
        cesko.b( "ZV", "Zvolen");
        strBiMap.b("SK", cesko.a(true));

        districtByPlate = strBiMap.a(true);

        // DISTRICT OF CZ --> DISTRICT PLATE CODE
        strBiMap = l_2.b();
        // Must hold exactly the pairs of the CZ table above, swapped. Names are keyed as written,
        // with diacritics, so "Plzen-mesto" spelled without accents is not found.
        cesko = l_2.b();
        cesko.b( "Praha", "AB");
        cesko.b( "Beroun", "BE");
        cesko.b( "Blansko", "BK");
        cesko.b( "Brno-město", "BM");
        cesko.b( "Benešov", "BN");
        cesko.b( "Brno-venkov", "BO");
        cesko.b( "Bruntál", "BR");
        cesko.b( "Břeclav", "BV");
        cesko.b( "České Budějovice", "CB");
        cesko.b( "Český Krumlov", "CK");
        cesko.b( "Česká Lípa", "CL");
        cesko.b( "Chrudim", "CR");
        cesko.b( "Chomutov", "CV");
        cesko.b( "Děčín", "DC");
        cesko.b( "Domažlice", "DO");
        cesko.b( "Frýdek-Místek", "FM");
        cesko.b( "Havlíčkův Brod", "HB");
        cesko.b( "Hradec Králové", "HK");
        cesko.b( "Hodonín", "HO");
        cesko.b( "Cheb", "CH");
        cesko.b( "Jičín", "JC");
        cesko.b( "Jeseník", "JE");
        cesko.b( "Jindřichův Hradec", "JH");
        cesko.b( "Jihlava", "JI");
        cesko.b( "Jablonec nad Nisou", "JN");
        cesko.b( "Karviná", "KA");
        cesko.b( "Kladno", "KD");
        cesko.b( "Kutná Hora", "KH");
        cesko.b( "Kroměříž", "KM");
        cesko.b( "Kolín", "KO");
        cesko.b( "Klatovy", "KT");
        cesko.b( "Karlovy Vary", "KV");
        cesko.b( "Liberec", "LI");
        cesko.b( "Louny", "LN");
        cesko.b( "Litoměřice", "LT");
        cesko.b( "Mladá Boleslav", "MB");
        cesko.b( "Mělník", "ME");
        cesko.b( "Most", "MO");
        cesko.b( "Náchod", "NA");
        cesko.b( "Nymburk", "NB");
        cesko.b( "Nový Jičín", "NJ");
        cesko.b( "Olomouc", "OL");
        cesko.b( "Opava", "OP");
        cesko.b( "Ostrava-město", "OV");
        cesko.b( "Pardubice", "PA");
        cesko.b( "Příbram", "PB");
        cesko.b( "Pelhřimov", "PE");
        cesko.b( "Praha-východ", "PH");
        cesko.b( "Písek", "PI");
        cesko.b( "Plzeň-jih", "PJ");
        cesko.b( "Plzeň-město", "PM");
        cesko.b( "Přerov", "PR");
        cesko.b( "Plzeň-sever", "PS");
        cesko.b( "Prachatice", "PT");
        cesko.b( "Prostějov", "PV");
        cesko.b( "Praha-západ", "PZ");
        cesko.b( "Rakovník", "RA");
        cesko.b( "Rychnov nad Kněžnou", "RK");
        cesko.b( "Rokycany", "RO");
        cesko.b( "Semily", "SM");
        cesko.b( "Sokolov", "SO");
        cesko.b( "Strakonice", "ST");
        cesko.b( "Šumperk", "SU");
        cesko.b( "Svitavy", "SY");
        cesko.b( "Tábor", "TA");
        cesko.b( "Tachov", "TC");
        cesko.b( "Teplice", "TP");
        cesko.b( "Třebíč", "TR");
        cesko.b( "Trutnov", "TU");
        cesko.b( "Uherské Hradiště", "UH");
        cesko.b( "Ústí nad Labem", "UL");
        cesko.b( "Ústí nad Orlicí", "UO");
        cesko.b( "Vsetín", "VS");
        cesko.b( "Vyškov", "VY");
        cesko.b( "Zlín", "ZL");
        cesko.b( "Znojmo", "ZN");
        cesko.b( "Žďár nad Sázavou", "ZR");
        strBiMap.b("CZ", cesko.a(true));

        cesko = l_2.b();
        // DISTRICT OF SK --> DISTRICT PLATE CODE
        cesko.b( "Bratislava", "BA");
        cesko.b( "Banská Bystrica", "BB");
        cesko.b( "Bardejov", "BJ");
        cesko.b( "Bánovce nad Bebravou", "BN");
        cesko.b( "Brezno", "BR");
        cesko.b( "Banská Štiavnica", "BS");
        cesko.b( "Bytča", "BY");
        cesko.b( "Čadca", "CA");
        cesko.b( "Dolný Kubín", "DK");
        cesko.b( "Dunajská Streda", "DS");
        cesko.b( "Detva", "DT");
        cesko.b( "Galanta", "GA");
        cesko.b( "Gelnica", "GL");
        cesko.b( "Hlohovec", "HC");
        cesko.b( "Humenné", "HE");
        cesko.b( "Ilava", "IL");
        cesko.b( "Krupina", "KA");
        cesko.b( "Košice", "KE");
        cesko.b( "Kežmarok", "KK");
        cesko.b( "Kysucké Nové Mesto", "KM");
        cesko.b( "Komárno", "KN");
        cesko.b( "Košice-okolie", "KS");
        cesko.b( "Lučenec", "LC");
        cesko.b( "Levoča", "LE");
        cesko.b( "Liptovský Mikuláš", "LM");
        cesko.b( "Levice", "LV");
        cesko.b( "Malacky", "MA");
        cesko.b( "Michalovce", "MI");
        cesko.b( "Medzilaborce", "ML");
        cesko.b( "Martin", "MT");
        cesko.b( "Myjava", "MY");
        cesko.b( "Nové Mesto nad Váhom", "NM");
        cesko.b( "Námestovo", "NO");
        cesko.b( "Nitra", "NR");
        cesko.b( "Nové Zámky", "NZ");
        cesko.b( "Považská Bystrica", "PB");
        cesko.b( "Prievidza", "PD");
        cesko.b( "Partizánske", "PE");
        cesko.b( "Pezinok", "PK");
        cesko.b( "Piešťany", "PN");
        cesko.b( "Prešov", "PO");
        cesko.b( "Poprad", "PP");
        cesko.b( "Poltár", "PT");
        cesko.b( "Púchov", "PU");
        cesko.b( "Revúca", "RA");
        cesko.b( "Ružomberok", "RK");
        cesko.b( "Rimavská Sobota", "RS");
        cesko.b( "Rožňava", "RV");
        cesko.b( "Šaľa", "SA");
        cesko.b( "Sabinov", "SB");
        cesko.b( "Senec", "SC");
        cesko.b( "Senica", "SE");
        cesko.b( "Skalica", "SI");
        cesko.b( "Svidník", "SK");
        cesko.b( "Stará Ľubovňa", "SL");
        cesko.b( "Spišská Nová Ves", "SN");
        cesko.b( "Sobrance", "SO");
        cesko.b( "Stropkov", "SP");
        cesko.b( "Snina", "SV");
        cesko.b( "Trenčín", "TN");
        cesko.b( "Topoľčany", "TO");
        cesko.b( "Turčianske Teplice", "TR");
        cesko.b( "Tvrdošín", "TS");
        cesko.b( "Trnava", "TT");
        cesko.b( "Trebišov", "TV");
        cesko.b( "Veľký Krtíš", "VK");
        cesko.b( "Vranov nad Topľou", "VT");
        cesko.b( "Žilina", "ZA");
        cesko.b( "Žarnovica", "ZC");
        cesko.b( "Žiar nad Hronom", "ZH");
        cesko.b( "Zlaté Moravce", "ZM");
        cesko.b( "Zvolen", "ZV");

        strBiMap.b("SK", cesko.a(true));
        plateByDistrict = strBiMap.a(true);
    }

    /**
     * Get the localized country name for a vehicle plate country code.<br>
     * If the plate code is unknown it returns an empty string.<br>
     * @param c context whose configuration supplies the default locale
     * @param countryCodeOrPlate vehicle plate country code, e.g. "CZ" or "D"
     * @param code language code for the name, e.g. "en", or null for the device locale
     * @return the name of the country for the code or an empty string
     */
    public static String countryName(Context c, String countryCodeOrPlate, String code) {
        Locale lang;
        if(code != null) {
            // Only a language is set, with no region. Locale does not check the code, so an
            // unknown language still gives a Locale here.
            lang = new Locale(code);
        } else {
            // From this level on, the configuration holds a list of locales. Earlier releases only
            // have the single locale field read in the else branch.
            if (android.os.Build.VERSION.SDK_INT >= 24) // 24=Build.VERSION_CODES.N
                lang = q_2.g(c.getResources().getConfiguration().getLocales());
            else
                lang = c.getResources().getConfiguration().locale;
        }
        // countryCodeOrPlate must not be null, or toUpperCase throws. Only the plate table is
        // searched, so an ISO code that is not also a plate code gives "" (e.g. "DE"). A code that
        // is both is read as a plate: "ET" gives Egypt, not Ethiopia. The variable holds the ISO
        // code found for the plate.
        final String plate = (String) countryCodeByPlate.get(countryCodeOrPlate.toUpperCase());
        if(plate == null) return "";

        // The region-only Locale just carries the ISO code, and getDisplayCountry names it in
        // lang. Example: "a" is upper-cased to "A", which gives "AT", and with code "en" that
        // yields "Austria".
        return new Locale("", plate).getDisplayCountry(lang);
    }
    
    /**
     * Get the vehicle plate code for a country name
     * @param country country name in the given language (e.g. "Czech Republic")
     * @param lang language of the country name
     * @return vehicle plate country code, or null if there is no match
     */
    public static String countryCodeFromName(String country, Locale lang) {
        // Every ISO country code is tried in turn, building its display name in lang each time, so
        // each call costs one name per ISO country.
        for(String iso : Locale.getISOCountries()) {
            final Locale l = new Locale("", iso);
                String c = l.getDisplayCountry(lang);
                // Matching ignores case but nothing else, so the text must equal the locale's
                // display name exactly. A null country never matches, so the method returns null.
                if(c.equalsIgnoreCase(country)){
                    // Returns on the first match without trying other codes. The result is still
                    // null when the matched country has no entry in plateByCountryCode.
                    return (String) plateByCountryCode.get(iso);
                }
        }

        // Reached when no display name in lang matches the given text.
        return null;
    }
}
