/*
 * Converts between international vehicle plate country codes, ISO 3166 two-letter country codes,
 * localized country names, and Czech and Slovak district plate codes. A static initializer fills
 * four immutable lookup maps once, when the class is first loaded. The two methods read only the
 * country-level maps. countryName goes from plate code to ISO code to a display name in a chosen
 * or device locale. countryCodeFromName walks the JDK's ISO country list to match a name, then
 * maps that ISO code back to a plate code. The district maps are reached only through their public
 * fields.
 */
package app.plates;

import android.content.Context;
import android.os.Build;


import java.util.Locale;
import com.google.common.collect.ImmutableMap;


/**
 * Conversion of vehicle plate codes to countries and districts and vice versa
 */
public abstract class VehiclePlateCountries {

    /**
     * Maps a plate code to an ISO country code, e.g. "D" to "DE". The map is declared raw, so
     * every read returns Object and callers must cast, as countryName does with (String).
     */
    public static final ImmutableMap countryCodeByPlate;

    /**
     * Maps an ISO country code to a plate code, e.g. "DE" to "D"; countryCodeFromName reads it.
     * Its keys come from a different code set than countryCodeByPlate's keys, so the same string
     * can mean different countries in the two maps.
     */
    public static final ImmutableMap plateByCountryCode;

    /**
     * The outer key is an ISO country code, "CZ" or "SK", and each value is an inner ImmutableMap
     * from a two-letter district plate code to a district name. Nesting is required because codes
     * repeat across countries: "BN" is Benešov in CZ but Bánovce nad Bebravou in SK, and a single
     * flat map would throw on the duplicate key at build time.
     */
    public static final ImmutableMap districtByPlate;

    /**
     * Has the same outer keys as districtByPlate, with each inner map turned around to go from
     * district name to district plate code. A lookup takes two steps, country first and then name,
     * and both steps return raw Object that must be cast.
     */
    public static final ImmutableMap plateByDistrict;

    static {
        // VEHICLE COUNTRY PLATE --> ISO COUNTRY CODE
        ImmutableMap.Builder strBiMap = ImmutableMap.builder();
        // Each put adds one entry to the builder. Keys must stay unique within this block, because
        // buildOrThrow rejects a repeated key. That exception would abort class initialization,
        // and every later use of the class would then fail.
        strBiMap.put("A", "AT");
        strBiMap.put("AL", "AL");
        strBiMap.put("ARM", "AM");
        strBiMap.put("AUS", "AU");
        strBiMap.put("AZ", "AZ");
        strBiMap.put("B", "BE");
        strBiMap.put("BG", "BG");
        strBiMap.put("BH", "BH");
        strBiMap.put("BIH", "BA");
        strBiMap.put("BY", "BY");
        strBiMap.put("CDN", "CA");
        strBiMap.put("CZ", "CZ");
        strBiMap.put("CY", "CY");
        strBiMap.put("D", "DE");
        strBiMap.put("DK", "DK");
        strBiMap.put("DZ", "DZ");
        strBiMap.put("E", "ES");
        strBiMap.put("EST", "EE");
        strBiMap.put("ET", "EG");
        // Plate "ET" maps to ISO "EG" while plate "ETH" maps to ISO "ET", so an ISO code passed in
        // as a plate key can resolve to a different country.
        strBiMap.put("ETH", "ET");
        strBiMap.put("F", "FR");
        strBiMap.put("FIN", "FI");
        strBiMap.put("GB", "GB");
        // Two plate codes may share one value: "GB" and "GBJ" both give "GB". ImmutableMap only
        // requires unique keys, so this is allowed, but a reverse table can map "GB" back to only
        // one of them.
        strBiMap.put("GBJ", "GB");
        strBiMap.put("GBZ", "GI");
        strBiMap.put("GE", "GE");
        strBiMap.put("GR", "GR");
        strBiMap.put("H", "HU");
        strBiMap.put("HR", "HR");
        strBiMap.put("CH", "CH");
        strBiMap.put("CHN", "CN");
        strBiMap.put("I", "IT");
        strBiMap.put("IL", "IL");
        strBiMap.put("IND", "IN");
        strBiMap.put("IRL", "IE");
        strBiMap.put("IS", "IS");
        strBiMap.put("J", "JP");
        strBiMap.put("JOR", "JO");
        strBiMap.put("K", "KH"); // Kingdom of Cambodia
        strBiMap.put("KWT", "KW");
        strBiMap.put("KZ", "KZ");
        strBiMap.put("L", "LU");
        strBiMap.put("LAR", "LY");
        strBiMap.put("LT", "LT");
        strBiMap.put("LV", "LV");
        strBiMap.put("M", "MT");
        strBiMap.put("MA", "MA");
        strBiMap.put("MAL", "MY");
        strBiMap.put("MD", "MD");
        strBiMap.put("MGL", "MN");
        strBiMap.put("MK", "MK");
        strBiMap.put("MNE", "ME");
        strBiMap.put("N", "NO");
        strBiMap.put("NGR", "NG");
        strBiMap.put("NL", "NL");
        strBiMap.put("P", "PT");
        strBiMap.put("PK", "PK");
        strBiMap.put("PL", "PL");
        strBiMap.put("Q", "QA");
        strBiMap.put("RA", "AR");
        strBiMap.put("RI", "ID");
        strBiMap.put("RL", "LB");
        strBiMap.put("RM", "MG");
        strBiMap.put("RO", "RO");
        strBiMap.put("ROK", "KR");
        strBiMap.put("RUS", "RU");
        strBiMap.put("S", "SE");
        strBiMap.put("SA", "SA");
        strBiMap.put("SCN", "KN");
        strBiMap.put("SGP", "SG");
        strBiMap.put("SK", "SK");
        strBiMap.put("SLO", "SI");
        strBiMap.put("SO", "SO");
        strBiMap.put("SRB", "RS");
        strBiMap.put("SUD", "SD");
        strBiMap.put("SYR", "SY");
        strBiMap.put("T", "TH");
        strBiMap.put("TMN", "TM");
        strBiMap.put("TN", "TN");
        strBiMap.put("TR", "TR");
        strBiMap.put("UA", "UA");
        strBiMap.put("UAE", "AE");
        strBiMap.put("US", "US");
        strBiMap.put("UZ", "UZ");
        strBiMap.put("VN", "VN");
        strBiMap.put("Y", "YE");

        // The built map is immutable, so the fresh builder assigned below and its later puts
        // cannot affect it.
        countryCodeByPlate = strBiMap.buildOrThrow();

        // ISO COUNTRY CODE --> VEHICLE COUNTRY PLATE
        strBiMap = ImmutableMap.builder();
        strBiMap.put("AT", "A");
        strBiMap.put("AL", "AL");
        strBiMap.put("AM", "ARM");
        strBiMap.put("AU", "AUS");
        strBiMap.put("AZ", "AZ");
        strBiMap.put("BE", "B");
        strBiMap.put("BG", "BG");
        strBiMap.put("BH", "BH");
        strBiMap.put("BA", "BIH");
        strBiMap.put("BY", "BY");
        strBiMap.put("CA", "CDN");
        strBiMap.put("CZ", "CZ");
        strBiMap.put("CY", "CY");
        strBiMap.put("DE", "D");
        strBiMap.put("DK", "DK");
        strBiMap.put("DZ", "DZ");
        strBiMap.put("ES", "E");
        strBiMap.put("EE", "EST");
        strBiMap.put("EG", "ET");
        strBiMap.put("ET", "ETH");
        strBiMap.put("FR", "F");
        strBiMap.put("FI", "FIN");
        // Only "GB" comes back for ISO "GB", so a round trip from plate "GBJ" to ISO and back
        // yields "GB".
        strBiMap.put("GB", "GB");
        strBiMap.put("GI", "GBZ");
        strBiMap.put("GE", "GE");
        strBiMap.put("GR", "GR");
        strBiMap.put("HU", "H");
        strBiMap.put("HR", "HR");
        strBiMap.put("CH", "CH");
        strBiMap.put("CN", "CHN");
        strBiMap.put("IT", "I");
        strBiMap.put("IL", "IL");
        strBiMap.put("IN", "IND");
        strBiMap.put("IE", "IRL");
        strBiMap.put("IS", "IS");
        strBiMap.put("JP", "J");
        strBiMap.put("JO", "JOR");
        strBiMap.put("KH", "K");
        strBiMap.put("KW", "KWT");
        strBiMap.put("KZ", "KZ");
        strBiMap.put("LU", "L");
        strBiMap.put("LY", "LAR");
        strBiMap.put("LT", "LT");
        strBiMap.put("LV", "LV");
        strBiMap.put("MT", "M");
        strBiMap.put("MA", "MA");
        strBiMap.put("MY", "MAL");
        strBiMap.put("MD", "MD");
        strBiMap.put("MN", "MGL");
        strBiMap.put("MK", "MK");
        strBiMap.put("ME", "MNE");
        strBiMap.put("NO", "N");
        strBiMap.put("NG", "NGR");
        strBiMap.put("NL", "NL");
        strBiMap.put("PT", "P");
        strBiMap.put("PK", "PK");
        strBiMap.put("PL", "PL");
        strBiMap.put("QA", "Q");
        strBiMap.put("AR", "RA");
        strBiMap.put("ID", "RI");
        strBiMap.put("LB", "RL");
        strBiMap.put("MG", "RM");
        strBiMap.put("RO", "RO");
        strBiMap.put("KR", "ROK");
        strBiMap.put("RU", "RUS");
        strBiMap.put("SE", "S");
        strBiMap.put("SA", "SA");
        strBiMap.put("KN", "SCN");
        strBiMap.put("SG", "SGP");
        strBiMap.put("SK", "SK");
        strBiMap.put("SI", "SLO");
        strBiMap.put("SO", "SO");
        strBiMap.put("RS", "SRB");
        strBiMap.put("SD", "SUD");
        strBiMap.put("SY", "SYR");
        strBiMap.put("TH", "T");
        strBiMap.put("TM", "TMN");
        strBiMap.put("TN", "TN");
        strBiMap.put("TR", "TR");
        strBiMap.put("UA", "UA");
        strBiMap.put("AE", "UAE");
        strBiMap.put("US", "US");
        strBiMap.put("UZ", "UZ");
        strBiMap.put("VN", "VN");
        strBiMap.put("YE", "Y");

        // Nothing derives this table from countryCodeByPlate. An entry added to one must also be
        // added to the other to keep lookups working in both directions.
        plateByCountryCode = strBiMap.buildOrThrow();

        // DISTRICT PLATE CODE --> DISTRICT OF CZ
        strBiMap = ImmutableMap.builder();
        // The outer builder collects one map per country, while cesko builds the inner map for one
        // country at a time. cesko is reassigned to a new builder before each further country so
        // that entries from different countries never mix.
        ImmutableMap.Builder cesko = ImmutableMap.builder();

        // Czech districts are keyed by two-letter code. "CH" here is Cheb's district code,
        // unrelated to the "CH" key in the country tables, because this inner map is separate.
        cesko.put( "AB", "Praha");
        cesko.put( "BE", "Beroun");
        cesko.put( "BK", "Blansko");
        cesko.put( "BM", "Brno-město");
        cesko.put( "BN", "Benešov");
        cesko.put( "BO", "Brno-venkov");
        cesko.put( "BR", "Bruntál");
        cesko.put( "BV", "Břeclav");
        cesko.put( "CB", "České Budějovice");
        cesko.put( "CK", "Český Krumlov");
        cesko.put( "CL", "Česká Lípa");
        cesko.put( "CR", "Chrudim");
        cesko.put( "CV", "Chomutov");
        cesko.put( "DC", "Děčín");
        cesko.put( "DO", "Domažlice");
        cesko.put( "FM", "Frýdek-Místek");
        cesko.put( "HB", "Havlíčkův Brod");
        cesko.put( "HK", "Hradec Králové");
        cesko.put( "HO", "Hodonín");
        cesko.put( "CH", "Cheb");
        cesko.put( "JC", "Jičín");
        cesko.put( "JE", "Jeseník");
        cesko.put( "JH", "Jindřichův Hradec");
        cesko.put( "JI", "Jihlava");
        cesko.put( "JN", "Jablonec nad Nisou");
        cesko.put( "KA", "Karviná");
        cesko.put( "KD", "Kladno");
        cesko.put( "KH", "Kutná Hora");
        cesko.put( "KM", "Kroměříž");
        cesko.put( "KO", "Kolín");
        cesko.put( "KT", "Klatovy");
        cesko.put( "KV", "Karlovy Vary");
        cesko.put( "LI", "Liberec");
        cesko.put( "LN", "Louny");
        cesko.put( "LT", "Litoměřice");
        cesko.put( "MB", "Mladá Boleslav");
        cesko.put( "ME", "Mělník");
        cesko.put( "MO", "Most");
        cesko.put( "NA", "Náchod");
        cesko.put( "NB", "Nymburk");
        cesko.put( "NJ", "Nový Jičín");
        cesko.put( "OL", "Olomouc");
        cesko.put( "OP", "Opava");
        cesko.put( "OV", "Ostrava-město");
        cesko.put( "PA", "Pardubice");
        cesko.put( "PB", "Příbram");
        cesko.put( "PE", "Pelhřimov");
        cesko.put( "PH", "Praha-východ");
        cesko.put( "PI", "Písek");
        cesko.put( "PJ", "Plzeň-jih");
        cesko.put( "PM", "Plzeň-město");
        cesko.put( "PR", "Přerov");
        cesko.put( "PS", "Plzeň-sever");
        cesko.put( "PT", "Prachatice");
        cesko.put( "PV", "Prostějov");
        cesko.put( "PZ", "Praha-západ");
        cesko.put( "RA", "Rakovník");
        cesko.put( "RK", "Rychnov nad Kněžnou");
        cesko.put( "RO", "Rokycany");
        cesko.put( "SM", "Semily");
        cesko.put( "SO", "Sokolov");
        cesko.put( "ST", "Strakonice");
        cesko.put( "SU", "Šumperk");
        cesko.put( "SY", "Svitavy");
        cesko.put( "TA", "Tábor");
        cesko.put( "TC", "Tachov");
        cesko.put( "TP", "Teplice");
        cesko.put( "TR", "Třebíč");
        cesko.put( "TU", "Trutnov");
        cesko.put( "UH", "Uherské Hradiště");
        cesko.put( "UL", "Ústí nad Labem");
        cesko.put( "UO", "Ústí nad Orlicí");
        cesko.put( "VS", "Vsetín");
        cesko.put( "VY", "Vyškov");
        cesko.put( "ZL", "Zlín");
        cesko.put( "ZN", "Znojmo");
        cesko.put( "ZR", "Žďár nad Sázavou");
        // The inner map is built before it is stored, so the outer map holds an immutable value
        // under "CZ".
        strBiMap.put("CZ", cesko.buildOrThrow());

        // A fresh builder is needed here. Further puts on the Czech builder would keep the Czech
        // entries, and a shared code such as "BN" would then make buildOrThrow fail.
        cesko = ImmutableMap.builder();
        // DISTRICT PLATE CODE --> DISTRICT OF SK
        cesko.put( "BA", "Bratislava");
        cesko.put( "BB", "Banská Bystrica");
        cesko.put( "BJ", "Bardejov");
        cesko.put( "BN", "Bánovce nad Bebravou");
        cesko.put( "BR", "Brezno");
        cesko.put( "BS", "Banská Štiavnica");
        cesko.put( "BY", "Bytča");
        cesko.put( "CA", "Čadca");
        cesko.put( "DK", "Dolný Kubín");
        cesko.put( "DS", "Dunajská Streda");
        cesko.put( "DT", "Detva");
        cesko.put( "GA", "Galanta");
        cesko.put( "GL", "Gelnica");
        cesko.put( "HC", "Hlohovec");
        cesko.put( "HE", "Humenné");
        cesko.put( "IL", "Ilava");
        cesko.put( "KA", "Krupina");
        cesko.put( "KE", "Košice");
        cesko.put( "KK", "Kežmarok");
        cesko.put( "KM", "Kysucké Nové Mesto");
        cesko.put( "KN", "Komárno");
        cesko.put( "KS", "Košice-okolie");
        cesko.put( "LC", "Lučenec");
        cesko.put( "LE", "Levoča");
        cesko.put( "LM", "Liptovský Mikuláš");
        cesko.put( "LV", "Levice");
        cesko.put( "MA", "Malacky");
        cesko.put( "MI", "Michalovce");
        cesko.put( "ML", "Medzilaborce");
        cesko.put( "MT", "Martin");
        cesko.put( "MY", "Myjava");
        cesko.put( "NM", "Nové Mesto nad Váhom");
        cesko.put( "NO", "Námestovo");
        cesko.put( "NR", "Nitra");
        cesko.put( "NZ", "Nové Zámky");
        cesko.put( "PB", "Považská Bystrica");
        cesko.put( "PD", "Prievidza");
        cesko.put( "PE", "Partizánske");
        cesko.put( "PK", "Pezinok");
        cesko.put( "PN", "Piešťany");
        cesko.put( "PO", "Prešov");
        cesko.put( "PP", "Poprad");
        cesko.put( "PT", "Poltár");
        cesko.put( "PU", "Púchov");
        cesko.put( "RA", "Revúca");
        cesko.put( "RK", "Ružomberok");
        cesko.put( "RS", "Rimavská Sobota");
        cesko.put( "RV", "Rožňava");
        cesko.put( "SA", "Šaľa");
        cesko.put( "SB", "Sabinov");
        cesko.put( "SC", "Senec");
        cesko.put( "SE", "Senica");
        cesko.put( "SI", "Skalica");
        cesko.put( "SK", "Svidník");
        cesko.put( "SL", "Stará Ľubovňa");
        cesko.put( "SN", "Spišská Nová Ves");
        cesko.put( "SO", "Sobrance");
        cesko.put( "SP", "Stropkov");
        cesko.put( "SV", "Snina");
        cesko.put( "TN", "Trenčín");
        cesko.put( "TO", "Topoľčany");
        cesko.put( "TR", "Turčianske Teplice");
        cesko.put( "TS", "Tvrdošín");
        cesko.put( "TT", "Trnava");
        cesko.put( "TV", "Trebišov");
        cesko.put( "VK", "Veľký Krtíš");
        cesko.put( "VT", "Vranov nad Topľou");
        cesko.put( "ZA", "Žilina");
        cesko.put( "ZC", "Žarnovica");
        cesko.put( "ZH", "Žiar nad Hronom");
        cesko.put( "ZM", "Zlaté Moravce");
        cesko.put( "ZV", "Zvolen");
        strBiMap.put("SK", cesko.buildOrThrow());

        // The outer map has exactly two entries, "CZ" and "SK"; get returns null for any other
        // country code.
        districtByPlate = strBiMap.buildOrThrow();

        // DISTRICT OF CZ --> DISTRICT PLATE CODE
        strBiMap = ImmutableMap.builder();
        // In the inverse Czech table district names are the keys, so they must be unique within a
        // country. Lookups must match the exact spelling, including diacritics and hyphens,
        // because ImmutableMap compares with equals: "Brno-město" gives "BM", but "Brno-mesto"
        // gives null.
        cesko = ImmutableMap.builder();
        cesko.put( "Praha", "AB");
        cesko.put( "Beroun", "BE");
        cesko.put( "Blansko", "BK");
        cesko.put( "Brno-město", "BM");
        cesko.put( "Benešov", "BN");
        cesko.put( "Brno-venkov", "BO");
        cesko.put( "Bruntál", "BR");
        cesko.put( "Břeclav", "BV");
        cesko.put( "České Budějovice", "CB");
        cesko.put( "Český Krumlov", "CK");
        cesko.put( "Česká Lípa", "CL");
        cesko.put( "Chrudim", "CR");
        cesko.put( "Chomutov", "CV");
        cesko.put( "Děčín", "DC");
        cesko.put( "Domažlice", "DO");
        cesko.put( "Frýdek-Místek", "FM");
        cesko.put( "Havlíčkův Brod", "HB");
        cesko.put( "Hradec Králové", "HK");
        cesko.put( "Hodonín", "HO");
        cesko.put( "Cheb", "CH");
        cesko.put( "Jičín", "JC");
        cesko.put( "Jeseník", "JE");
        cesko.put( "Jindřichův Hradec", "JH");
        cesko.put( "Jihlava", "JI");
        cesko.put( "Jablonec nad Nisou", "JN");
        cesko.put( "Karviná", "KA");
        cesko.put( "Kladno", "KD");
        cesko.put( "Kutná Hora", "KH");
        cesko.put( "Kroměříž", "KM");
        cesko.put( "Kolín", "KO");
        cesko.put( "Klatovy", "KT");
        cesko.put( "Karlovy Vary", "KV");
        cesko.put( "Liberec", "LI");
        cesko.put( "Louny", "LN");
        cesko.put( "Litoměřice", "LT");
        cesko.put( "Mladá Boleslav", "MB");
        cesko.put( "Mělník", "ME");
        cesko.put( "Most", "MO");
        cesko.put( "Náchod", "NA");
        cesko.put( "Nymburk", "NB");
        cesko.put( "Nový Jičín", "NJ");
        cesko.put( "Olomouc", "OL");
        cesko.put( "Opava", "OP");
        cesko.put( "Ostrava-město", "OV");
        cesko.put( "Pardubice", "PA");
        cesko.put( "Příbram", "PB");
        cesko.put( "Pelhřimov", "PE");
        cesko.put( "Praha-východ", "PH");
        cesko.put( "Písek", "PI");
        cesko.put( "Plzeň-jih", "PJ");
        cesko.put( "Plzeň-město", "PM");
        cesko.put( "Přerov", "PR");
        cesko.put( "Plzeň-sever", "PS");
        cesko.put( "Prachatice", "PT");
        cesko.put( "Prostějov", "PV");
        cesko.put( "Praha-západ", "PZ");
        cesko.put( "Rakovník", "RA");
        cesko.put( "Rychnov nad Kněžnou", "RK");
        cesko.put( "Rokycany", "RO");
        cesko.put( "Semily", "SM");
        cesko.put( "Sokolov", "SO");
        cesko.put( "Strakonice", "ST");
        cesko.put( "Šumperk", "SU");
        cesko.put( "Svitavy", "SY");
        cesko.put( "Tábor", "TA");
        cesko.put( "Tachov", "TC");
        cesko.put( "Teplice", "TP");
        cesko.put( "Třebíč", "TR");
        cesko.put( "Trutnov", "TU");
        cesko.put( "Uherské Hradiště", "UH");
        cesko.put( "Ústí nad Labem", "UL");
        cesko.put( "Ústí nad Orlicí", "UO");
        cesko.put( "Vsetín", "VS");
        cesko.put( "Vyškov", "VY");
        cesko.put( "Zlín", "ZL");
        cesko.put( "Znojmo", "ZN");
        cesko.put( "Žďár nad Sázavou", "ZR");
        strBiMap.put("CZ", cesko.buildOrThrow());

        // A new builder is used again for the Slovak inverse table, for the same reason as in the
        // forward tables.
        cesko = ImmutableMap.builder();
        // DISTRICT OF SK --> DISTRICT PLATE CODE
        cesko.put( "Bratislava", "BA");
        cesko.put( "Banská Bystrica", "BB");
        cesko.put( "Bardejov", "BJ");
        cesko.put( "Bánovce nad Bebravou", "BN");
        cesko.put( "Brezno", "BR");
        cesko.put( "Banská Štiavnica", "BS");
        cesko.put( "Bytča", "BY");
        cesko.put( "Čadca", "CA");
        cesko.put( "Dolný Kubín", "DK");
        cesko.put( "Dunajská Streda", "DS");
        cesko.put( "Detva", "DT");
        cesko.put( "Galanta", "GA");
        cesko.put( "Gelnica", "GL");
        cesko.put( "Hlohovec", "HC");
        cesko.put( "Humenné", "HE");
        cesko.put( "Ilava", "IL");
        cesko.put( "Krupina", "KA");
        cesko.put( "Košice", "KE");
        cesko.put( "Kežmarok", "KK");
        cesko.put( "Kysucké Nové Mesto", "KM");
        cesko.put( "Komárno", "KN");
        cesko.put( "Košice-okolie", "KS");
        cesko.put( "Lučenec", "LC");
        cesko.put( "Levoča", "LE");
        cesko.put( "Liptovský Mikuláš", "LM");
        cesko.put( "Levice", "LV");
        cesko.put( "Malacky", "MA");
        cesko.put( "Michalovce", "MI");
        cesko.put( "Medzilaborce", "ML");
        cesko.put( "Martin", "MT");
        cesko.put( "Myjava", "MY");
        cesko.put( "Nové Mesto nad Váhom", "NM");
        cesko.put( "Námestovo", "NO");
        cesko.put( "Nitra", "NR");
        cesko.put( "Nové Zámky", "NZ");
        cesko.put( "Považská Bystrica", "PB");
        cesko.put( "Prievidza", "PD");
        cesko.put( "Partizánske", "PE");
        cesko.put( "Pezinok", "PK");
        cesko.put( "Piešťany", "PN");
        cesko.put( "Prešov", "PO");
        cesko.put( "Poprad", "PP");
        cesko.put( "Poltár", "PT");
        cesko.put( "Púchov", "PU");
        cesko.put( "Revúca", "RA");
        cesko.put( "Ružomberok", "RK");
        cesko.put( "Rimavská Sobota", "RS");
        cesko.put( "Rožňava", "RV");
        cesko.put( "Šaľa", "SA");
        cesko.put( "Sabinov", "SB");
        cesko.put( "Senec", "SC");
        cesko.put( "Senica", "SE");
        cesko.put( "Skalica", "SI");
        cesko.put( "Svidník", "SK");
        cesko.put( "Stará Ľubovňa", "SL");
        cesko.put( "Spišská Nová Ves", "SN");
        cesko.put( "Sobrance", "SO");
        cesko.put( "Stropkov", "SP");
        cesko.put( "Snina", "SV");
        cesko.put( "Trenčín", "TN");
        cesko.put( "Topoľčany", "TO");
        cesko.put( "Turčianske Teplice", "TR");
        cesko.put( "Tvrdošín", "TS");
        cesko.put( "Trnava", "TT");
        cesko.put( "Trebišov", "TV");
        cesko.put( "Veľký Krtíš", "VK");
        cesko.put( "Vranov nad Topľou", "VT");
        cesko.put( "Žilina", "ZA");
        cesko.put( "Žarnovica", "ZC");
        cesko.put( "Žiar nad Hronom", "ZH");
        cesko.put( "Zlaté Moravce", "ZM");
        cesko.put( "Zvolen", "ZV");

        strBiMap.put("SK", cesko.buildOrThrow());
        // Mirrors the shape of districtByPlate. As with the country tables, the forward and
        // reverse district maps are separate lists that stay consistent only through their
        // contents.
        plateByDistrict = strBiMap.buildOrThrow();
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
        // The language is chosen in this order: the explicit language code first, otherwise the
        // primary locale from the context's configuration.
        Locale lang;
        if(code != null) {
            // new Locale(code) sets only the language, so the display name follows that language
            // with no region; for example, "de" gives German country names.
            lang = new Locale(code);
        } else {
            // From API level 24 the configuration holds a locale list, and its first entry is the
            // primary locale. Older levels only offer the single locale field, which later levels
            // deprecate.
            if (android.os.Build.VERSION.SDK_INT >= 24) // 24=Build.VERSION_CODES.N
                lang = c.getResources().getConfiguration().getLocales().get(0);
            else
                lang = c.getResources().getConfiguration().locale;
        }
        // Only plate codes are keys, so the input is upper-cased first: "d" becomes "D" and maps
        // to "DE". Locale.ROOT keeps the case mapping independent of the device language, whose
        // rules for letters such as "i" can differ. A null countryCodeOrPlate throws
        // NullPointerException here. An ISO code works only where it equals a plate code, as "CZ"
        // does; "DE" is not a key.
        final String plate = (String) countryCodeByPlate.get(countryCodeOrPlate.toUpperCase(Locale.ROOT));
        // The variable plate holds the ISO code from the lookup. Null means the input is not in
        // the table, which is reported as an empty string rather than null.
        if(plate == null) return "";

        // A locale with an empty language and only the ISO region is built so the JDK can supply
        // the country's name in lang; for example, "DE" with English gives "Germany".
        return new Locale("", plate).getDisplayCountry(lang);
    }
    
    /**
     * Get the vehicle plate code for a country name
     * @param country country name in the given language (e.g. "Czech Republic")
     * @param lang language of the country name
     * @return vehicle plate country code, or null if there is no match
     */
    public static String countryCodeFromName(String country, Locale lang) {
        // This is a linear search over every two-letter ISO country code the JDK knows. Each call
        // recomputes the display names, so the cost grows with the length of that list.
        for(String iso : Locale.getISOCountries()) {
            // A region-only locale, as in countryName, is used only to obtain the display name.
            final Locale l = new Locale("", iso);
                String c = l.getDisplayCountry(lang);
                // Case is ignored, but the spelling must match the JDK's name for lang exactly:
                // "germany" matches "Germany" in English, while any other form of the name does
                // not. A null country never matches, because equalsIgnoreCase returns false for
                // null.
                if(c.equalsIgnoreCase(country)){
                    // The method returns on the first matching ISO code. If that code has no plate
                    // entry, the result is null and later codes are not tried. Example: "Germany"
                    // in English gives "DE", which gives "D".
                    return (String) plateByCountryCode.get(iso);
                }
        }

        // Reached when no display name matched, including when country is null.
        return null;
    }
}
