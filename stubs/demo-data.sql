-- Demo data for the university database (a stand-in for the university's own data), loaded by
-- scripts/start.sh. Dates are relative to the start, so the registrations are open right away:
-- - users: 1 is an administrator (and may act as others, stubs users-api.txt), 100..102 students;
-- - examination session ES-DEMO with exam 1 (course DEMO-ANA): two groups of two slots each, micro
--   rounds of 30 s with breaks of 10 s;
-- - token registration DEMO-MR (micro rounds, course DEMO-PRG, course unit 10 with groups 1 and 2)
--   and DEMO-DIR (direct, course DEMO-SQL, course unit 20 with group 1), paid with tokens T1.

INSERT INTO DZ_JEDNOSTKI_ORGANIZACYJNE (opis_ang, opis, kod) VALUES ('Faculty of Demo', 'Wydzial Demo', 'WD');
INSERT INTO DZ_CYKLE_DYDAKTYCZNE (data_od, data_do, description, opis, kod, kolejnosc)
  VALUES (NOW() - INTERVAL 30 DAY, NOW() + INTERVAL 150 DAY, 'Demo term', 'Semestr demo', '2024Z', 1);
INSERT INTO DZ_TYPY_PROTOKOLOW (description, opis, kod) VALUES ('Exam', 'Egzamin', 'E');
INSERT INTO DZ_TYPY_ZAJEC (description, opis, kod) VALUES ('Lab', 'Laboratorium', 'LAB');
INSERT INTO DZ_BUDYNKI (kod, szerokosc_geo, dlugosc_geo, nazwa_ang, nazwa) VALUES ('B1', NULL, NULL, 'Main building', 'Gmach glowny');
INSERT INTO DZ_SALE (bud_kod, id, numer) VALUES ('B1', 1, '101'), ('B1', 2, '102');

INSERT INTO DZ_OSOBY (imie, id, nazwisko, plec, tytul_po, tytul_przed) VALUES
  ('Ada', 1, 'Admin', 'K', NULL, NULL),
  ('Jan', 100, 'Kowalski', 'M', NULL, NULL),
  ('Anna', 101, 'Nowak', 'K', NULL, NULL),
  ('Piotr', 102, 'Wisniewski', 'M', NULL, NULL),
  ('Ewa', 200, 'Egzaminator', 'K', NULL, NULL);
INSERT INTO DZ_PRACOWNICY (id, os_id) VALUES (1, 200);
INSERT INTO DZ_ADMINISTRATORZY (id, os_id, superadmin, inst_www_kod) VALUES (1, 1, TRUE, 'DEMO');
INSERT INTO API_TOKENY_REJESTRACJI (token, os_id) VALUES ('demo-api-token-100', 100);
INSERT INTO DZ_PROGRAMY (description, opis, kod) VALUES ('Computer science', 'Informatyka', 'INF');
INSERT INTO DZ_PROGRAMY_OSOB (id, prg_kod, status, os_id) VALUES (1, 'INF', 'STU', 100), (2, 'INF', 'STU', 101), (3, 'INF', 'STU', 102);

-- Courses; the students are registered to the exam's course.
INSERT INTO DZ_PRZEDMIOTY (literatura_ang, literatura, opis_ang, opis, jed_org_kod, kod, jzk_kod, nazwa_ang, nazwa,
  skrocony_opis_ang, skrocony_opis) VALUES
  (NULL, NULL, NULL, NULL, 'WD', 'DEMO-ANA', NULL, 'Analysis', 'Analiza', NULL, NULL),
  (NULL, NULL, NULL, NULL, 'WD', 'DEMO-PRG', NULL, 'Programming', 'Programowanie', NULL, NULL),
  (NULL, NULL, NULL, NULL, 'WD', 'DEMO-SQL', NULL, 'Databases', 'Bazy danych', NULL, NULL);
INSERT INTO DZ_PRZEDMIOTY_CYKLI (prz_kod, notes, uwagi, tpro_kod, cdyd_kod) VALUES
  ('DEMO-ANA', NULL, NULL, 'E', '2024Z'), ('DEMO-PRG', NULL, NULL, 'E', '2024Z'), ('DEMO-SQL', NULL, NULL, 'E', '2024Z');
INSERT INTO DZ_ZALICZENIA_PRZEDMIOTOW (prz_kod, status_rej, cdyd_kod, os_id) VALUES
  ('DEMO-ANA', 'A', '2024Z', 100), ('DEMO-ANA', 'A', '2024Z', 101), ('DEMO-ANA', 'A', '2024Z', 102);

-- Exam registration.
INSERT INTO DZ_SESJE_EGZAMINACYJNE (opis, jed_org_kod, kod, nazwa, stan, model_rejestracji, typ_egzaminu)
  VALUES ('Demo session', 'WD', 'ES-DEMO', 'Sesja demo', 'A', 'M', 'E');
INSERT INTO DZ_EGZAMINY (prz_kod, opis, ses_egz_kod, gielda_do, skala_pierwszej_tury, czy_priorytety,
  czy_pokazywac_prow, id, mikroprzerwa_dlugosc, mikrotura_dlugosc, nazwa, limit_preferencji, zarej_do, zapisy_do,
  zapisy_od, term_prot_id, term_prot_nr, cdyd_kod, wyrej_do)
  VALUES ('DEMO-ANA', 'Final exam', 'ES-DEMO', NOW() + INTERVAL 1 DAY, NULL, TRUE, TRUE, 1, 10000, 30000,
  'Egzamin z analizy', 3, NOW() + INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY, NOW() - INTERVAL 1 MINUTE, NULL, NULL,
  '2024Z', NOW() + INTERVAL 1 DAY);
INSERT INTO DZ_GRUPY_EGZAMINACYJNE (limit_studentow, data_do, data_od, egz_id, nr, zarej_do, zapisy_od, sl_id,
  liczba_slotow, wyrej_do) VALUES
  (2, NOW() + INTERVAL 7 DAY + INTERVAL 2 HOUR, NOW() + INTERVAL 7 DAY, 1, 1, NOW() + INTERVAL 1 DAY, NULL, 1, 2, NOW() + INTERVAL 1 DAY),
  (2, NOW() + INTERVAL 8 DAY + INTERVAL 2 HOUR, NOW() + INTERVAL 8 DAY, 1, 2, NOW() + INTERVAL 1 DAY, NULL, 2, 2, NOW() + INTERVAL 1 DAY);
INSERT INTO DZ_PROWADZACY_EGZAMINY (egz_id, grp_egz_nr, prac_id) VALUES (1, 1, 1), (1, 2, 1);

-- Token registrations.
INSERT INTO DZ_TYPY_ZETONOW (opis, kod, czy_aktywny) VALUES ('Zeton ogolny', 'T1', TRUE);
INSERT INTO DZ_ZETONY_OSOB (liczba, czy_anulowano, limit_zet, tzet_kod, os_id) VALUES
  (5, FALSE, 5, 'T1', 100), (5, FALSE, 5, 'T1', 101), (1, FALSE, 1, 'T1', 102);
INSERT INTO DZ_REJESTRACJE_ZETONOWE (opis_ang, opis, kod, czy_podpiecia_wymagane, komunikat_ang, komunikat,
  krotki_opis, status, jed_org_kod, rodzaj) VALUES
  (NULL, 'Rejestracja w mikroturach', 'DEMO-MR', FALSE, NULL, NULL, 'Mikrotury', 'A', 'WD', 'M'),
  (NULL, 'Rejestracja bezposrednia', 'DEMO-DIR', FALSE, NULL, NULL, 'Bezposrednia', 'A', 'WD', 'Z');
INSERT INTO DZ_TURY_REJESTRACJI_ZETONOWYCH (data_od, data_do, skala_pierwszej_tury, czy_priorytety, id,
  czy_dedykowane, czy_gielda, czy_tylko_uprawnieni, mikroprzerwa_dlugosc, mikrotura_dlugosc, nazwa_ang, nazwa,
  liczba_wyb, rej_kod) VALUES
  (NOW() - INTERVAL 1 MINUTE, NOW() + INTERVAL 1 DAY, NULL, TRUE, 1, FALSE, FALSE, FALSE, 10000, 30000, 'Round 1', 'Tura 1', 3, 'DEMO-MR'),
  (NOW() - INTERVAL 1 MINUTE, NOW() + INTERVAL 1 DAY, NULL, FALSE, 2, FALSE, TRUE, FALSE, NULL, NULL, 'Round 1', 'Tura 1', NULL, 'DEMO-DIR');
INSERT INTO DZ_ZETONY_TUR (liczba, tura_id, tzet_kod) VALUES (3, 1, 'T1'), (3, 2, 'T1');
INSERT INTO DZ_CENY_ZETONOW (cena, rej_kod, tzet_kod) VALUES (10.0, 'DEMO-MR', 'T1'), (NULL, 'DEMO-DIR', 'T1');
INSERT INTO DZ_PRZEDMIOTY_W_REJESTRACJI_ZETONOWEJ (prz_kod, pocz_data, dolny_limit, rej_kod, status, cdyd_kod, tst_kod) VALUES
  ('DEMO-PRG', NULL, NULL, 'DEMO-MR', 'A', '2024Z', NULL),
  ('DEMO-SQL', NULL, NULL, 'DEMO-DIR', 'A', '2024Z', NULL);
INSERT INTO DZ_ZAJECIA_CYKLI (tzaj_kod, prz_kod, liczba_godz, id, cdyd_kod) VALUES
  ('LAB', 'DEMO-PRG', 30, 10, '2024Z'), ('LAB', 'DEMO-SQL', 30, 20, '2024Z');
INSERT INTO DZ_GRUPY (limit_miejsc, zaj_cyk_id, opis_ang, opis, nr) VALUES
  (2, 10, NULL, 'Grupa 1', 1), (2, 10, NULL, 'Grupa 2', 2), (1, 20, NULL, 'Grupa 1', 1);
INSERT INTO DZ_ZETONY_ZAJEC (liczba, zaj_cyk_id, tzet_kod) VALUES (2, 10, 'T1'), (1, 20, 'T1');
INSERT INTO DZ_PROWADZACY_GRUP (gr_nr, zaj_cyk_id, prac_id) VALUES (1, 10, 1), (2, 10, 1), (1, 20, 1);
