-- University database: every table of Tables and ExamTables, with the names the code uses.
-- Codes are VARCHAR, numeric ids BIGINT, enumerations their native codes (CHAR(1) or VARCHAR),
-- times DATETIME and durations BIGINT milliseconds.

CREATE TABLE DZ_ADRESY (
  bud_kod VARCHAR(20), miasto VARCHAR(100), nr_domu VARCHAR(20), nr_lokalu VARCHAR(20), ulica VARCHAR(100)
);
CREATE TABLE DZ_ARCHIWALNE_REJESTRACJE_ZETONOWE (
  prz_kod VARCHAR(20), prz_nazwa VARCHAR(200), czy_zaplacone BOOLEAN NOT NULL, cdyd_kod VARCHAR(20),
  tzet_kod VARCHAR(20) NOT NULL, zet_kupione INT, kwota DOUBLE, zet_wydane INT NOT NULL, os_id BIGINT NOT NULL,
  INDEX (os_id, tzet_kod)
);
CREATE TABLE DZ_BUDYNKI (
  kod VARCHAR(20) PRIMARY KEY, szerokosc_geo DOUBLE, dlugosc_geo DOUBLE, nazwa_ang VARCHAR(200), nazwa VARCHAR(200) NOT NULL
);
CREATE TABLE M_CHANGE_LOG (
  id BIGINT AUTO_INCREMENT PRIMARY KEY, table_name VARCHAR(64) NOT NULL, mod_time DATETIME NOT NULL, mod_type CHAR(1) NOT NULL
);
CREATE TABLE M_CHANGE_LOG_VALUES (
  change_id BIGINT NOT NULL, field_name VARCHAR(64) NOT NULL, value VARCHAR(1000),
  PRIMARY KEY (change_id, field_name)
);
CREATE TABLE DZ_GRUPY (
  limit_miejsc INT, zaj_cyk_id BIGINT NOT NULL, opis_ang TEXT, opis TEXT, nr BIGINT NOT NULL,
  PRIMARY KEY (zaj_cyk_id, nr)
);
CREATE TABLE DZ_OSOBY_GRUP (
  gr_nr BIGINT NOT NULL, zaj_cyk_id BIGINT NOT NULL, czy_zaplacone BOOLEAN, rej_data DATETIME, rej_os_id BIGINT,
  tzet_kod VARCHAR(20), zet_kupione INT, zet_kupione_cena DOUBLE, zet_wydane INT, os_id BIGINT NOT NULL,
  PRIMARY KEY (zaj_cyk_id, gr_nr, os_id), INDEX (os_id, tzet_kod)
);
CREATE TABLE DZ_PRG_ETP_GRUP (
  gr_nr BIGINT NOT NULL, zaj_cyk_id BIGINT NOT NULL, jed_org_kod VARCHAR(20), prg_kod VARCHAR(20), plec CHAR(1),
  etp_kod VARCHAR(20),
  INDEX (zaj_cyk_id, gr_nr)
);
CREATE TABLE DZ_TERMINY_GRUP (
  gr_nr BIGINT NOT NULL, zaj_cyk_id BIGINT NOT NULL, czestotliwosc VARCHAR(20), id BIGINT PRIMARY KEY, sl_id BIGINT,
  trm_id BIGINT,
  INDEX (zaj_cyk_id, gr_nr)
);
CREATE TABLE DZ_TYPY_ZAJEC (
  description VARCHAR(200), opis VARCHAR(200) NOT NULL, kod VARCHAR(20) PRIMARY KEY
);
CREATE TABLE DZ_PRZEDMIOTY (
  literatura_ang TEXT, literatura TEXT, opis_ang TEXT, opis TEXT, jed_org_kod VARCHAR(20) NOT NULL,
  kod VARCHAR(20) PRIMARY KEY, jzk_kod VARCHAR(20), nazwa_ang VARCHAR(200), nazwa VARCHAR(200) NOT NULL,
  skrocony_opis_ang TEXT, skrocony_opis TEXT
);
CREATE TABLE DZ_PUNKTY_PRZEDMIOTOW (
  prz_kod VARCHAR(20) NOT NULL, tpkt_kod VARCHAR(20) NOT NULL, prg_kod VARCHAR(20), ilosc DOUBLE NOT NULL,
  cdyd_pocz VARCHAR(20) NOT NULL, cdyd_kon VARCHAR(20),
  INDEX (prz_kod)
);
CREATE TABLE DZ_PRZEDMIOTY_CYKLI (
  prz_kod VARCHAR(20) NOT NULL, notes TEXT, uwagi TEXT, tpro_kod VARCHAR(20) NOT NULL, cdyd_kod VARCHAR(20) NOT NULL,
  PRIMARY KEY (prz_kod, cdyd_kod)
);
CREATE TABLE DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ (
  prz_kod VARCHAR(20) NOT NULL, pocz_data DATETIME, dolny_limit INT, rej_kod VARCHAR(20) NOT NULL,
  status CHAR(1) NOT NULL, cdyd_kod VARCHAR(20) NOT NULL, tst_kod VARCHAR(20),
  PRIMARY KEY (rej_kod, prz_kod, cdyd_kod), INDEX (prz_kod, cdyd_kod)
);
CREATE TABLE DZ_ZAL_PRZEDM_PRGOS (
  prz_kod VARCHAR(20) NOT NULL, podp_data DATETIME, podp_etpos_data DATETIME, podp_etpos_os_id BIGINT,
  podp_os_id BIGINT, prgos_id BIGINT NOT NULL, etpos_id BIGINT, stan CHAR(1) NOT NULL, cdyd_kod VARCHAR(20) NOT NULL,
  os_id BIGINT NOT NULL,
  PRIMARY KEY (os_id, prz_kod, cdyd_kod, prgos_id)
);
CREATE TABLE DZ_ZALICZENIA_PRZEDMIOTOW (
  prz_kod VARCHAR(20) NOT NULL, status_rej CHAR(1) NOT NULL, cdyd_kod VARCHAR(20) NOT NULL, os_id BIGINT NOT NULL,
  PRIMARY KEY (os_id, prz_kod, cdyd_kod), INDEX (prz_kod, cdyd_kod)
);
CREATE TABLE DZ_ZAJECIA_CYKLI (
  tzaj_kod VARCHAR(20) NOT NULL, prz_kod VARCHAR(20) NOT NULL, liczba_godz INT, id BIGINT PRIMARY KEY,
  cdyd_kod VARCHAR(20) NOT NULL,
  INDEX (prz_kod, cdyd_kod)
);
CREATE TABLE DZ_ZETONY_ZAJEC (
  liczba INT NOT NULL, zaj_cyk_id BIGINT NOT NULL, tzet_kod VARCHAR(20) NOT NULL,
  PRIMARY KEY (zaj_cyk_id, tzet_kod)
);
CREATE TABLE DZ_GRUPY_PRZEDMIOTOW (
  description TEXT, opis TEXT NOT NULL, kod VARCHAR(20) PRIMARY KEY, czy_wyswietlac BOOLEAN NOT NULL,
  jed_org_kod VARCHAR(20)
);
CREATE TABLE DZ_ELEM_GRUP_PRZEDMIOTOW (
  prz_kod VARCHAR(20) NOT NULL, grprz_kod VARCHAR(20) NOT NULL, cdyd_pocz VARCHAR(20) NOT NULL, cdyd_kon VARCHAR(20),
  PRIMARY KEY (grprz_kod, prz_kod, cdyd_pocz)
);
CREATE TABLE DZ_PRACOWNICY (
  id BIGINT PRIMARY KEY, os_id BIGINT NOT NULL
);
CREATE TABLE DZ_JEDNOSTKI_ORGANIZACYJNE (
  opis_ang VARCHAR(200), opis VARCHAR(200) NOT NULL, kod VARCHAR(20) PRIMARY KEY
);
CREATE TABLE DZ_JED_ORG_PROGRAMOW (
  jed_org_kod VARCHAR(20) NOT NULL, prg_kod VARCHAR(20) NOT NULL,
  PRIMARY KEY (jed_org_kod, prg_kod)
);
CREATE TABLE DZ_JEZYKI (
  kod VARCHAR(20) PRIMARY KEY, nazwa_ang VARCHAR(100) NOT NULL, nazwa VARCHAR(100) NOT NULL
);
CREATE TABLE DZ_PROWADZACY_GRUP (
  gr_nr BIGINT NOT NULL, zaj_cyk_id BIGINT NOT NULL, prac_id BIGINT NOT NULL,
  PRIMARY KEY (zaj_cyk_id, gr_nr, prac_id)
);
CREATE TABLE DZ_PROGRAMY (
  description VARCHAR(200), opis VARCHAR(200) NOT NULL, kod VARCHAR(20) PRIMARY KEY
);
CREATE TABLE DZ_PROGRAMY_OSOB (
  id BIGINT PRIMARY KEY, prg_kod VARCHAR(20) NOT NULL, status VARCHAR(20) NOT NULL, os_id BIGINT NOT NULL,
  INDEX (os_id)
);
CREATE TABLE DZ_REJESTRACJE_ZETONOWE (
  opis_ang TEXT, opis TEXT, kod VARCHAR(20) PRIMARY KEY, czy_podpiecia_wymagane BOOLEAN NOT NULL, komunikat_ang TEXT,
  komunikat TEXT, krotki_opis VARCHAR(200), status CHAR(1) NOT NULL, jed_org_kod VARCHAR(20) NOT NULL,
  rodzaj CHAR(1) NOT NULL
);
CREATE TABLE DZ_TURY_REJESTRACJI_ZETONOWYCH (
  data_od DATETIME NOT NULL, data_do DATETIME NOT NULL, skala_pierwszej_tury BIGINT, czy_priorytety BOOLEAN,
  id BIGINT PRIMARY KEY, czy_dedykowane BOOLEAN NOT NULL, czy_gielda BOOLEAN NOT NULL,
  czy_tylko_uprawnieni BOOLEAN NOT NULL, mikroprzerwa_dlugosc BIGINT, mikrotura_dlugosc BIGINT,
  nazwa_ang VARCHAR(200), nazwa VARCHAR(200) NOT NULL, liczba_wyb INT, rej_kod VARCHAR(20) NOT NULL,
  INDEX (rej_kod)
);
CREATE TABLE DZ_ZETONY_TUR (
  liczba INT NOT NULL, tura_id BIGINT NOT NULL, tzet_kod VARCHAR(20) NOT NULL,
  PRIMARY KEY (tura_id, tzet_kod)
);
CREATE TABLE DZ_TYPY_PROTOKOLOW (
  description VARCHAR(200), opis VARCHAR(200) NOT NULL, kod VARCHAR(20) PRIMARY KEY
);
CREATE TABLE DZ_SALE (
  bud_kod VARCHAR(20) NOT NULL, id BIGINT PRIMARY KEY, numer VARCHAR(20) NOT NULL
);
CREATE TABLE DZ_ETAPY (
  description VARCHAR(200), opis VARCHAR(200) NOT NULL, kod VARCHAR(20) PRIMARY KEY
);
CREATE TABLE DZ_ETAPY_OSOB (
  id BIGINT PRIMARY KEY, prgos_id BIGINT NOT NULL, etp_kod VARCHAR(20) NOT NULL, status_zaliczenia CHAR(1) NOT NULL
);
CREATE TABLE DZ_ZETONY_OSOB (
  liczba INT NOT NULL, czy_anulowano BOOLEAN NOT NULL, limit_zet INT NOT NULL, tzet_kod VARCHAR(20) NOT NULL,
  os_id BIGINT NOT NULL,
  PRIMARY KEY (os_id, tzet_kod)
);
CREATE TABLE DZ_CYKLE_DYDAKTYCZNE (
  data_od DATETIME NOT NULL, data_do DATETIME NOT NULL, description VARCHAR(200), opis VARCHAR(200) NOT NULL,
  kod VARCHAR(20) PRIMARY KEY, kolejnosc BIGINT NOT NULL
);
CREATE TABLE DZ_TESTY (
  kod VARCHAR(20) PRIMARY KEY, nazwa_ang VARCHAR(200), nazwa VARCHAR(200) NOT NULL
);
CREATE TABLE DZ_WYNIKI_TESTOW (
  wynik DOUBLE NOT NULL, tst_kod VARCHAR(20) NOT NULL, os_id BIGINT NOT NULL,
  PRIMARY KEY (tst_kod, os_id)
);
CREATE TABLE DZ_TYTULY (
  id BIGINT PRIMARY KEY, nazwa VARCHAR(100) NOT NULL
);
CREATE TABLE DZ_CENY_ZETONOW (
  cena DOUBLE, rej_kod VARCHAR(20) NOT NULL, tzet_kod VARCHAR(20) NOT NULL,
  PRIMARY KEY (rej_kod, tzet_kod)
);
CREATE TABLE DZ_TYPY_ZETONOW (
  opis VARCHAR(200) NOT NULL, kod VARCHAR(20) PRIMARY KEY, czy_aktywny BOOLEAN NOT NULL
);
CREATE TABLE DZ_OSOBY (
  imie VARCHAR(100) NOT NULL, id BIGINT PRIMARY KEY, nazwisko VARCHAR(100) NOT NULL, plec CHAR(1) NOT NULL,
  tytul_po BIGINT, tytul_przed BIGINT
);
CREATE TABLE API_TOKENY_REJESTRACJI (
  token VARCHAR(100) PRIMARY KEY, os_id BIGINT NOT NULL
);
CREATE TABLE DZ_TERMINY (
  dzien_tygodnia VARCHAR(20) NOT NULL, godzina_poczatku INT NOT NULL, godzina_konca INT NOT NULL, id BIGINT PRIMARY KEY,
  minuta_poczatku INT NOT NULL, minuta_konca INT NOT NULL
);
CREATE TABLE DZ_PARAMETRY_WWW (
  atrybut VARCHAR(100) NOT NULL, wartosc VARCHAR(1000) NOT NULL, inst_www_kod VARCHAR(20) NOT NULL,
  PRIMARY KEY (inst_www_kod, atrybut)
);
CREATE TABLE DZ_ADMINISTRATORZY (
  id INT PRIMARY KEY, os_id BIGINT NOT NULL, superadmin BOOLEAN NOT NULL, inst_www_kod VARCHAR(20) NOT NULL
);
-- Not named by the university schema: a database migration holds a row here from its start until
-- it sets end_time; the service reports itself unavailable while any row has none.
CREATE TABLE M_MIGRATIONS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY, start_time DATETIME NOT NULL, end_time DATETIME
);

-- Exams
CREATE TABLE DZ_EGZAMINY (
  prz_kod VARCHAR(20) NOT NULL, opis TEXT, ses_egz_kod VARCHAR(20), gielda_do DATETIME, skala_pierwszej_tury BIGINT,
  czy_priorytety BOOLEAN NOT NULL, czy_pokazywac_prow BOOLEAN NOT NULL, id BIGINT PRIMARY KEY,
  mikroprzerwa_dlugosc BIGINT, mikrotura_dlugosc BIGINT, nazwa VARCHAR(200) NOT NULL, limit_preferencji INT,
  zarej_do DATETIME, zapisy_do DATETIME, zapisy_od DATETIME, term_prot_id BIGINT, term_prot_nr BIGINT,
  cdyd_kod VARCHAR(20) NOT NULL, wyrej_do DATETIME, czy_ograniczac_do_grup BOOLEAN NOT NULL DEFAULT FALSE,
  INDEX (prz_kod, cdyd_kod), INDEX (ses_egz_kod), INDEX (term_prot_id, term_prot_nr)
);
CREATE TABLE DZ_EGZAMINY_WARUNKI (
  egz_id BIGINT NOT NULL, prot_id BIGINT NOT NULL, wart_oc_kolejnosc BIGINT, toc_kod VARCHAR(20),
  PRIMARY KEY (egz_id, prot_id)
);
CREATE TABLE DZ_ZAPISY_NA_EGZAMINY (
  prz_kod VARCHAR(20) NOT NULL, grp_egz_nr BIGINT NOT NULL, egz_id BIGINT NOT NULL, numer_slotu BIGINT NOT NULL,
  cdyd_kod VARCHAR(20) NOT NULL, os_id BIGINT NOT NULL,
  PRIMARY KEY (egz_id, os_id), INDEX (os_id)
);
CREATE TABLE DZ_GRUPY_EGZAMINACYJNE (
  limit_studentow INT NOT NULL, data_do DATETIME NOT NULL, data_od DATETIME NOT NULL, egz_id BIGINT NOT NULL,
  nr BIGINT NOT NULL, zarej_do DATETIME, zapisy_od DATETIME, sl_id BIGINT NOT NULL, liczba_slotow INT NOT NULL,
  wyrej_do DATETIME,
  PRIMARY KEY (egz_id, nr)
);
CREATE TABLE DZ_PROWADZACY_EGZAMINY (
  egz_id BIGINT NOT NULL, grp_egz_nr BIGINT NOT NULL, prac_id BIGINT NOT NULL,
  PRIMARY KEY (egz_id, grp_egz_nr, prac_id)
);
CREATE TABLE DZ_SESJE_EGZAMINACYJNE (
  opis TEXT, jed_org_kod VARCHAR(20) NOT NULL, kod VARCHAR(20) PRIMARY KEY, nazwa VARCHAR(200) NOT NULL,
  stan VARCHAR(20) NOT NULL, model_rejestracji VARCHAR(20) NOT NULL, typ_egzaminu VARCHAR(20) NOT NULL
);
CREATE TABLE DZ_OCENY (
  toc_kod VARCHAR(20), wart_oc_kolejnosc BIGINT, prot_id BIGINT NOT NULL, term_prot_nr BIGINT NOT NULL,
  os_id BIGINT NOT NULL,
  PRIMARY KEY (prot_id, term_prot_nr, os_id), INDEX (os_id)
);
CREATE TABLE DZ_WARTOSCI_OCEN (
  description VARCHAR(200), opis VARCHAR(200) NOT NULL, kolejnosc BIGINT NOT NULL, toc_kod VARCHAR(20) NOT NULL,
  czy_zal BOOLEAN NOT NULL,
  PRIMARY KEY (toc_kod, kolejnosc)
);
CREATE TABLE DZ_PROTOKOLY (
  prz_kod VARCHAR(20) NOT NULL, zaj_cyk_id BIGINT, id BIGINT PRIMARY KEY, tpro_kod VARCHAR(20) NOT NULL,
  cdyd_kod VARCHAR(20) NOT NULL
);
CREATE TABLE DZ_TERMINY_PROTOKOLOW (
  nr BIGINT NOT NULL, prot_id BIGINT NOT NULL,
  PRIMARY KEY (prot_id, nr)
);
