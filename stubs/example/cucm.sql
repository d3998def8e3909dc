SELECT e.userid, e.firstname, e.lastname, e.telephonenumber, d.name AS device
FROM enduser e JOIN device d ON d.fkenduser = e.pkid
ORDER BY e.userid, d.name
